/*
 * A fixed WebResourceRequest for tests: a main-frame GET of the given URL, with no redirect or
 * gesture, handed straight to WebViewClient callbacks.
 */
package com.alvazo.net;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A main-frame GET, as the WebView hands one to its client. */
class Req implements WebResourceRequest {
  final Uri url;
  Req(String url) { this.url = Uri.parse(url); }
  public Uri getUrl() { return url; }
  public boolean isForMainFrame() { return true; }
  public boolean isRedirect() { return false; }
  public boolean hasGesture() { return false; }
  public String getMethod() { return "GET"; }
  /**
   * Each call returns a new empty map.
   */
  public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
}
