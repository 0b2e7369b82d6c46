/*
 * Robolectric tests of the router screen, each started for 127.0.0.1. Tests that need a server
 * create a RouterStub, which answers HTTPS on this machine and is stopped after each test. Helpers
 * find buttons by label prefix, feed page text into the last evaluateJavascript callback, and poll
 * with await while background work posts its results to the main looper.
 */
package com.alvazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvazo.net.stubs.RouterStub;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

/** The router screen, started for 127.0.0.1, where the router stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {
  RouterStub router;

  /**
   * Many tests start no server, so router may still be null here.
   */
  @After public void stopRouter() { if (router != null) router.stop(); }

  static RouterActivity start() {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), RouterActivity.class).putExtra("ip", "127.0.0.1");
    return Robolectric.buildActivity(RouterActivity.class, i).setup().get();
  }

  static void views(View v, Class<?> type, List<View> out) {
    if (type.isInstance(v)) out.add(v);
    // Collects depth first, root included, so results follow child order.
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
  }

  /** The button whose text starts with label, under root. */
  static Button button(View root, String label) {
    List<View> all = new ArrayList<>(); views(root, Button.class, all);
    // The first match in traversal order wins; matching by prefix lets a label carry text after
    // its icon or word.
    for (View b : all) if (((Button) b).getText().toString().startsWith(label)) return (Button) b;
    throw new AssertionError("no button " + label);
  }

  static String url(RouterActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }

  static WebViewClient client(RouterActivity a) { return shadowOf(a.web).getWebViewClient(); }

  /** Hands text to the last evaluateJavascript callback, as the WebView returns a string. */
  static void pageText(RouterActivity a, String text) {
    // The WebView returns script results JSON-encoded, so the text is quoted the same way before
    // the activity sees it.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so posted results
    // run.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue("timed out", done.getAsBoolean());
  }

  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  @Test public void opensTheRouterWhenWifiComesOrAfterTheDelay() {
    RouterActivity a = start();
    // Nothing loads until a network appears or the delay passes.
    assertNull(url(a));
    ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Firing onAvailable on each registered callback loads the router at once.
    for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));
    assertEquals("http://127.0.0.1", url(a));

    RouterActivity b = start();
    shadowOf(Looper.getMainLooper()).idleFor(1400, TimeUnit.MILLISECONDS);
    assertNull(url(b));
    // Nothing by 1400 ms but a load by 1500 ms places the delay in that window.
    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    assertEquals("http://127.0.0.1", url(b));
  }

  @Test public void addressBarAndButtons() {
    RouterActivity a = start();
    View root = a.getWindow().getDecorView();
    a.addr.setText("127.0.0.1/status.htm");
    button(root, "افتح").performClick();
    assertEquals("http://127.0.0.1/status.htm", url(a));
    a.addr.setText("https://127.0.0.1/");
    button(root, "افتح").performClick();
    assertEquals("https://127.0.0.1/", url(a));
    a.addr.setText("  ");
    button(root, "افتح").performClick();
    assertEquals("https://127.0.0.1/", url(a));

    button(root, "↻").performClick();
    assertEquals(1, shadowOf(a.web).getReloadInvocations());
    shadowOf(a.web).setCanGoBack(true);
    button(root, "◀").performClick();
    assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    shadowOf(a.web).setCanGoBack(false);
    // With no history, back closes the screen instead of going back.
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void tlsFailureOnPrivateHostRetriesHttpTwiceThenShowsTheError() {
    RouterActivity a = start();
    // -11 is WebViewClient.ERROR_FAILED_SSL_HANDSHAKE.
    WebResourceError tls = new WebResourceError() {
      public int getErrorCode() { return -11; }
      public CharSequence getDescription() { return "net::ERR_SSL_PROTOCOL_ERROR"; }
    };
    // The first two TLS failures reload the page over http with an r query; the third shows the
    // error page, which carries the WebView's error description.
    for (int i = 0; i < 2; i++) {
      client(a).onReceivedError(a.web, new Req("https://127.0.0.1/"), tls);
      assertTrue(url(a).startsWith("http://127.0.0.1/?r="));
    }
    client(a).onReceivedError(a.web, new Req("https://127.0.0.1/"), tls);
    String page = shadowOf(a.web).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("مش قادر أوصل للراوتر"));
    assertTrue(page.contains("net::ERR_SSL_PROTOCOL_ERROR"));
  }

  @Test public void certificateErrorsPassOnlyForPrivateHosts() {
    RouterActivity a = start();
    final List<String> said = new ArrayList<>();
    SslErrorHandler h = new SslErrorHandler() {
      public void proceed() { said.add("proceed"); }
      public void cancel() { said.add("cancel"); }
    };
    SslCertificate cert = new SslCertificate("router", "router", (Date) null, (Date) null);
    for (String host : new String[] {"192.168.1.1", "10.1.2.3", "172.16.0.1", "172.31.9.9", "127.0.0.1", "172.32.0.1", "8.8.8.8"})
      client(a).onReceivedSslError(a.web, h, new SslError(SslError.SSL_UNTRUSTED, cert, "https://" + host + "/"));
    assertEquals(List.of("proceed", "proceed", "proceed", "proceed", "proceed", "cancel", "cancel"), said);
    // A null host is not private.
    assertFalse(a.isPrivate(null));
  }

  @Test public void dslCaptureSendsThePageTextBack() {
    RouterActivity a = start();
    View root = a.getWindow().getDecorView();
    button(root, "📥").performClick();
    // Page text lacking the DSL heading keeps the screen open and shows a toast naming "DSL
    // Status".
    pageText(a, "Loading...");
    assertTrue(ShadowToast.getTextOfLatestToast().contains("DSL Status"));
    assertFalse(a.isFinishing());

    button(root, "📥").performClick();
    String text = "DSL Status\nSNR Margin Downstream: 9.5 dB\nLine Rate: 16384 kbps";
    // Text with the heading is stored in MainActivity.dslText and the screen finishes, so the main
    // screen can send it on resume.
    pageText(a, text);
    assertEquals(text, MainActivity.dslText);
    assertTrue(a.isFinishing());
    // dslText is static, so it is cleared to keep it out of other tests.
    MainActivity.dslText = null;
  }

  /** Opens the devices list over the given page text. */
  static AlertDialog devices(RouterActivity a, String text) {
    button(a.getWindow().getDecorView(), "📱").performClick();
    pageText(a, text);
    return dialog();
  }

  @Test public void devicesListsEachMacWithItsIpAndName() {
    RouterActivity a = start();
    // Three MAC forms: colon upper case, dash lower case, and a repeat of the first; the list
    // counts 2, so the repeat merges and the dashed one shows upper-cased.
    View list = devices(a, "Attached devices\nphone  AA:BB:CC:00:11:22  192.168.1.10\naa-bb-cc-00-11-33\nAA:BB:CC:00:11:22 again").getWindow().getDecorView();
    List<View> texts = new ArrayList<>(); views(list, TextView.class, texts);
    assertTrue(texts.stream().anyMatch(t -> ((TextView) t).getText().toString().startsWith("لقيت 2 جهاز")));
    assertEquals("AA-BB-CC-00-11-33", button(list, "AA-BB").getText().toString());
    Button phone = button(list, "AA:BB:CC:00:11:22");
    // The IP and name come from the same text line as the MAC.
    assertEquals("AA:BB:CC:00:11:22   ·   192.168.1.10\nphone", phone.getText().toString());
    // Tapping a device copies its MAC to the clipboard.
    phone.performClick();
    ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("AA:BB:CC:00:11:22", cb.getPrimaryClip().getItemAt(0).getText().toString());

    // Text without any MAC gives a message instead of a list.
    AlertDialog none = devices(a, "WAN status: connected, uptime 3 days");
    assertTrue(shadowOf(none).getMessage().toString().startsWith("مفيش أجهزة"));
  }

  static WebResourceResponse notFound() {
    // An empty 404 reply, as a router sends for a page it lacks.
    return new WebResourceResponse("text/html", "utf-8", 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
  }

  @Test public void blockPageWalkMovesOnAt404() {
    RouterActivity a = start();
    // The dialog's positive button starts a walk over candidate block pages, beginning at
    // macfilter.cmd.
    devices(a, "AA:BB:CC:00:11:22").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("http://127.0.0.1/macfilter.cmd", url(a));
    client(a).onReceivedHttpError(a.web, new Req(url(a)), notFound());
    client(a).onPageFinished(a.web, url(a));
    // A 404 followed by page finish moves on after a delay to the next candidate; 250 ms is enough
    // for it.
    shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
    assertEquals("http://127.0.0.1/wlmacflt.cmd", url(a));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("بدوّر"));
    // A finish with no error means the page was found, and a toast says so.
    client(a).onPageFinished(a.web, url(a));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("فتحت صفحة"));

    a.tryCtrl();
    // tryCtrl walks ctrlPaths the same way; after one 404 per path the last URL loaded is qos.cmd
    // and a not-found dialog shows.
    for (int i = 0; i < a.ctrlPaths.length; i++) {
      client(a).onReceivedHttpError(a.web, new Req(url(a)), notFound());
      client(a).onPageFinished(a.web, url(a));
      shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
    }
    assertEquals("http://127.0.0.1/qos.cmd", url(a));
    assertEquals("مش لاقي صفحة التحكم", shadowOf(dialog()).getTitle().toString());
  }

  @Test public void legacyOpenShowsThePageUnderTheBanner() throws Exception {
    // A null login makes the server answer without asking for one.
    router = new RouterStub(null);
    RouterActivity a = start();
    button(a.getWindow().getDecorView(), "🔓").performClick();
    // Legacy open fetches off the main thread, so the test waits for the page to be loaded as
    // data.
    await(() -> shadowOf(a.web).getLastLoadDataWithBaseURL() != null);
    // The base URL is the router's https root so its relative links resolve there, and the
    // server's page follows the banner unchanged.
    assertEquals("https://127.0.0.1/", shadowOf(a.web).getLastLoadDataWithBaseURL().baseUrl);
    String page = shadowOf(a.web).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("الوضع القديم"));
    assertTrue(page.endsWith(RouterStub.PAGE));
  }

  /** Answers the router's login dialog. */
  static void logIn(String user, String pass) {
    assertEquals("الراوتر بيطلب دخول", shadowOf(dialog()).getTitle().toString());
    // The first field is the user name, the second the password.
    List<View> fields = new ArrayList<>(); views(dialog().getWindow().getDecorView(), EditText.class, fields);
    ((EditText) fields.get(0)).setText(user);
    ((EditText) fields.get(1)).setText(pass);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void httpLoginGoesToThePageAndServesLegacyOpen() throws Exception {
    router = new RouterStub("admin:pw");
    RouterActivity a = start();
    final List<String> given = new ArrayList<>();
    // The WebView's login request opens the dialog, and its positive button hands the typed pair
    // to the handler.
    client(a).onReceivedHttpAuthRequest(a.web, new HttpAuthHandler() {
      public void proceed(String user, String pass) { given.add(user); given.add(pass); }
    }, "127.0.0.1", "router");
    logIn("admin", "pw");
    assertEquals(List.of("admin", "pw"), given);

    // Legacy open then gets the page from a server that asks for a login, without logIn being
    // called again.
    button(a.getWindow().getDecorView(), "🔓").performClick();
    await(() -> shadowOf(a.web).getLastLoadDataWithBaseURL() != null);
    assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.endsWith(RouterStub.PAGE));
  }

  @Test public void legacyOpenAsksForTheLoginOn401() throws Exception {
    router = new RouterStub("admin:pw");
    RouterActivity a = start();
    // Without a prior login the server answers 401, the activity asks for the login, and after it
    // the page loads.
    button(a.getWindow().getDecorView(), "🔓").performClick();
    await(() -> dialog() != null);
    logIn("admin", "pw");
    await(() -> shadowOf(a.web).getLastLoadDataWithBaseURL() != null);
    assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.endsWith(RouterStub.PAGE));
  }

  @Test public void legacyOpenWithNoRouterSaysSo() throws Exception {
    RouterActivity a = start();
    button(a.getWindow().getDecorView(), "🔓").performClick();
    await(() -> dialog() != null);
    // With no server listening, legacy open ends in a failure dialog.
    assertEquals("الوضع القديم منفعش", shadowOf(dialog()).getTitle().toString());
  }

  @Test public void probeReportCanBeSent() throws Exception {
    router = new RouterStub(null);
    RouterActivity a = start();
    button(a.getWindow().getDecorView(), "🧪").performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(ProbeActivity.class.getName(), i.getComponent().getClassName());
    ProbeActivity p = Robolectric.buildActivity(ProbeActivity.class, i).setup().get();
    // The https line is written last, so waiting for it means both probes are done.
    await(() -> p.out.getText().toString().contains("https"));
    String report = p.out.getText().toString();
    assertTrue(report, report.contains("العنوان: 127.0.0.1"));
    assertTrue(report, report.contains("http (80): 200 OK"));
    assertTrue(report, report.contains("https (443، تشفير قديم): HTTP/1.1 200 OK"));

    button(p.getWindow().getDecorView(), "📤").performClick();
    Intent send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The shared text equals the report shown, line for line.
    assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void fetchSendsHostAndLoginLines() throws Exception {
    router = new RouterStub("admin:pw");
    String auth = "Authorization: Basic " + RouterProbe.b64("admin:pw".getBytes("ISO-8859-1"));
    // Base64 of "admin:pw" is YWRtaW46cHc=.
    assertEquals("Authorization: Basic YWRtaW46cHc=", auth);
    String resp = RouterProbe.fetch("127.0.0.1", 443, auth);
    // The server records the last request's headers, so Host is checked as sent.
    assertEquals("127.0.0.1", router.last.getFirst("Host"));
    assertEquals("HTTP/1.1 200 OK", RouterProbe.statusOf(resp));
    assertTrue(resp.endsWith(RouterStub.PAGE));
    assertEquals("HTTP/1.1 401 Unauthorized", RouterProbe.statusOf(RouterProbe.fetch("127.0.0.1", 443, null)));
    // With no auth the server answers 401 and saw no Authorization header.
    assertFalse(router.last.containsKey("Authorization"));
    assertEquals("no status", RouterProbe.statusOf("no status"));
  }
}
