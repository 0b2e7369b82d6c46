package com.alvazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main screen as the launcher starts it: its page, and what its bridge does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  /**
   * Kept so a test can drive later lifecycle steps, as the pause and resume before the DSL check
   * do.
   */
  ActivityController<MainActivity> controller;

  /** Starts the launcher activity of the manifest, as Android does, with the gateway at 127.0.0.1. */
  MainActivity start() {
    Context app = RuntimeEnvironment.getApplication();
    // DHCP packs the address low byte first: 0x0100007F gives 7F, 00, 00, 01, that is 127.0.0.1.
    DhcpInfo d = new DhcpInfo(); d.gateway = 0x0100007F;
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.alvazo.net");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // setup runs create, start and resume, so the page load has begun when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    return controller.get();
  }

  static MainActivity.Bridge bridge(MainActivity a) {
    return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Android");
  }

  static String lastJs(MainActivity a) {
    // Bridge results are posted to the main looper, so without idling the last script would be
    // stale.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a.web).getLastEvaluatedJavascript();
  }

  static String body(WebResourceResponse r) throws Exception {
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test public void opensThePageFromTheAssets() throws Exception {
    MainActivity a = start();
    assertEquals("https://alvazo.local/index.html", shadowOf(a.web).getLastLoadedUrl());
    WebViewClient c = shadowOf(a.web).getWebViewClient();

    // The root path is served from the assets as UTF-8 HTML holding the page's scripts.
    WebResourceResponse page = c.shouldInterceptRequest(a.web, new Req("https://alvazo.local/"));
    assertEquals("text/html", page.getMimeType());
    assertEquals("UTF-8", page.getEncoding());
    assertTrue(body(page).contains("window.onScan"));

    // __img.jpg serves last.jpg from the cache dir, marked no-store so a newly picked picture is
    // fetched again under the same URL.
    Files.write(new File(a.getCacheDir(), "last.jpg").toPath(), new byte[] {1, 2, 3});
    WebResourceResponse img = c.shouldInterceptRequest(a.web, new Req("https://alvazo.local/__img.jpg"));
    assertEquals("image/jpeg", img.getMimeType());
    assertEquals("no-store", img.getResponseHeaders().get("Cache-Control"));
    assertEquals(3, img.getData().readAllBytes().length);

    // Unknown paths on the page's host get an empty 404, while other hosts get null so the WebView
    // loads them itself.
    WebResourceResponse missing = c.shouldInterceptRequest(a.web, new Req("https://alvazo.local/none.js"));
    assertEquals(404, missing.getStatusCode());
    assertEquals("", body(missing));
    assertNull(c.shouldInterceptRequest(a.web, new Req("https://example.org/index.html")));

    assertFalse(c.shouldOverrideUrlLoading(a.web, new Req("https://alvazo.local/index.html")));
    // Links off the page's host are handed to an ACTION_VIEW intent instead of loading in the
    // WebView.
    assertTrue(c.shouldOverrideUrlLoading(a.web, new Req("https://example.org/")));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://example.org/", out.getDataString());
  }

  @Test public void infoReportsTheWifiConnection() throws Exception {
    MainActivity a = start();
    shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    WifiInfo wi = ShadowWifiInfo.newInstance();
    // These values come back unchanged as rssi, link and freq, and gw comes from the DHCP gateway
    // set in start.
    shadowOf(wi).setRssi(-55); shadowOf(wi).setLinkSpeed(300); shadowOf(wi).setFrequency(5180);
    shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wi);

    JSONObject info = new JSONObject(bridge(a).info());
    assertEquals("wifi", info.getString("type"));
    assertEquals(-55, info.getInt("rssi"));
    assertEquals(300, info.getInt("link"));
    assertEquals(5180, info.getInt("freq"));
    assertEquals("127.0.0.1", info.getString("gw"));
  }

  @Test public void wifiScanAsksForThePermissionFirst() {
    MainActivity a = start();
    // The SSID's double quotes come back as single quotes in the JSON sent to the page.
    ScanResult net = new ScanResult(); net.SSID = "Home \"5G\""; net.frequency = 2437; net.level = -40;
    shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(net));

    bridge(a).scanWifi();
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // scanWifi asks for NEARBY_WIFI_DEVICES under request code 55 before any scan result is sent.
    assertEquals(55, asked.requestCode);
    assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, asked.requestedPermissions[0]);
    a.onRequestPermissionsResult(55, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    // Two seconds of looper time let the scan results reach the page after the grant.
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    assertEquals("window.onWifiScan&&window.onWifiScan({\"nets\":[{\"ssid\":\"Home '5G'\",\"freq\":2437,\"level\":-40}]})", lastJs(a));

    bridge(a).scanWifi();
    // A second call ends, on denial, with the error "perm" rather than an empty list.
    a.onRequestPermissionsResult(55, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("window.onWifiScan&&window.onWifiScan({\"error\":\"perm\"})", lastJs(a));
  }

  @Test public void cameraPictureComesBackUpright() throws Exception {
    MainActivity a = start();
    bridge(a).pickImage(1);
    ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
    // pickImage(1) starts the camera under code 77, writing to the cam.jpg URI that CacheProvider
    // opens in the mode asked.
    assertEquals(77, cam.requestCode);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
    Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content://com.alvazo.net.img/cam.jpg", out.toString());

    // the camera app: a 40x20 JPEG whose EXIF says it must be turned 90 degrees
    File shot = new File(a.getFilesDir(), "shot.jpg");
    try (FileOutputStream f = new FileOutputStream(shot)) {
      Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
    }
    ExifInterface ex = new ExifInterface(shot.getPath());
    // EXIF orientation 6 means the picture must be turned 90 degrees clockwise to show upright.
    ex.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); ex.saveAttributes();
    // Writes the shot through CacheProvider with mode "w", as the camera app would.
    try (OutputStream o = a.getContentResolver().openOutputStream(out, "w")) { o.write(Files.readAllBytes(shot.toPath())); }
    shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);

    assertEquals("window.onImg&&window.onImg('/__img.jpg')", lastJs(a));
    WebResourceResponse img = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, new Req("https://alvazo.local/__img.jpg"));
    Bitmap shown = BitmapFactory.decodeStream(img.getData());
    // 40 by 20 coming back as 20 by 40 shows the pixels were turned by the EXIF tag before
    // serving.
    assertEquals(20, shown.getWidth());
    assertEquals(40, shown.getHeight());
  }

  @Test public void unreadableGalleryPictureShowsAToast() throws Exception {
    MainActivity a = start();
    bridge(a).pickImage(0);
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    // pickImage(0) opens the gallery under code 78; bytes that do not decode as an image end in
    // the toast call below rather than onImg.
    assertEquals(78, pick.requestCode);
    File junk = new File(a.getFilesDir(), "junk.jpg");
    Files.write(junk.toPath(), "not a picture".getBytes());
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
    assertEquals("toast('\u0645\u0642\u062f\u0631\u062a\u0634 \u0623\u0642\u0631\u0627 \u0627\u0644\u0635\u0648\u0631\u0629 \u062f\u064a')", lastJs(a));
  }

  @Test public void routerPageOpensAndItsDslTextComesBack() {
    MainActivity a = start();
    bridge(a).openRouter("");
    Intent r = shadowOf(a).getNextStartedActivity();
    assertEquals(RouterActivity.class.getName(), r.getComponent().getClassName());
    assertEquals("127.0.0.1", r.getStringExtra("ip"));
    bridge(a).openRouter("10.0.0.138");
    assertEquals("10.0.0.138", shadowOf(a).getNextStartedActivity().getStringExtra("ip"));

    // dslText is a static hand-off from the router screen; resume sends it to onDsl as a JSON
    // string, escaping its quotes, and clears it so it goes out once.
    MainActivity.dslText = "SNR \"9.5\" dB";
    controller.pause().resume();
    assertEquals("window.onDsl&&window.onDsl(\"SNR \\\"9.5\\\" dB\")", lastJs(a));
    assertNull(MainActivity.dslText);
  }

  @Test public void resultsGoOutAsTextClipAndFile() throws Exception {
    MainActivity a = start();
    bridge(a).share("report");
    // share wraps its send intent in a chooser, so the text is read from the EXTRA_INTENT inside.
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("report", send.getStringExtra(Intent.EXTRA_TEXT));

    bridge(a).copy("report");
    ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("report", cb.getPrimaryClip().getItemAt(0).getText().toString());

    // "aGVsbG8=" is base64 for "hello"; the file goes out as a CacheProvider share URI with the
    // given type.
    bridge(a).shareFile("my report.txt", "text/plain", "aGVsbG8=");
    Intent file = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri u = file.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("text/plain", file.getType());
    assertEquals("hello", new String(a.getContentResolver().openInputStream(u).readAllBytes(), StandardCharsets.UTF_8));
    try (Cursor c = a.getContentResolver().query(u, null, null, null, null)) {
      c.moveToFirst();
      // The display name is the URI's last segment, so the name passed to shareFile must end the
      // URI, and the size is the stored file's 5 bytes.
      assertEquals("my report.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
  }
}
