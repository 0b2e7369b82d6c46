/*
 * Tests the network scan against servers on this machine. Before each test a SpeedStub starts, and
 * the activity points speedBase at it and both hosts and the DHCP gateway at 127.0.0.1. awaitPhase
 * polls the last script sent to the page and parses the JSON between its first '(' and final
 * character.
 */
package com.alvazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alvazo.net.stubs.SpeedStub;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The network scan against this machine: the speed-test stand-in and 127.0.0.1 for every host. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
  SpeedStub speed;
  MainActivity a;

  @Before public void start() throws Exception {
    speed = new SpeedStub();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Set after setup and before any scan starts, so the scan uses these values.
    a.speedBase = speed.base(); a.host1 = "127.0.0.1"; a.host2 = "127.0.0.1";
    gateway(0x0100007F);
  }

  @After public void stop() { speed.stop(); }

  void gateway(int g) {
    DhcpInfo d = new DhcpInfo(); d.gateway = g;
    shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
  }

  /** Idles the main looper until the page is sent a message holding want, and returns it. */
  JSONObject awaitPhase(String want) throws Exception {
    // 600 rounds of 100 ms give the 60 s limit.
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(a.web).getLastEvaluatedJavascript();
      if (js != null && js.contains(want)) return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
      Thread.sleep(100);
    }
    throw new AssertionError("no " + want + " within 60 s");
  }

  @Test public void scanMeasuresEveryHostAndBothDirections() throws Exception {
    // Each of gwStat, e1 and e2 must hold 20 samples with no loss, and running is false once done
    // arrives.
    MainActivityTest.bridge(a).scan();
    JSONObject done = awaitPhase("\"phase\":\"done\"");
    assertTrue(done.getDouble("down") > 0);
    assertTrue(done.getDouble("downPeak") > 0);
    assertTrue(done.getDouble("up") > 0);
    for (String k : new String[] {"gwStat", "e1", "e2"}) {
      assertEquals(k, 20, done.getJSONObject(k).getInt("n"));
      assertEquals(k, 0.0, done.getJSONObject(k).getDouble("loss"), 0);
    }
    assertEquals(false, done.getBoolean("cancel"));
    assertEquals(false, a.running);
  }

  @Test public void stopOrBackEndsTheScan() throws Exception {
    MainActivityTest.bridge(a).scan();
    awaitPhase("\"phase\":\"ping\"");
    // Stopping during the ping phase still ends in done, marked cancelled, with upload 0.
    MainActivityTest.bridge(a).stop();
    JSONObject done = awaitPhase("\"phase\":\"done\"");
    assertEquals(true, done.getBoolean("cancel"));
    assertEquals(0.0, done.getDouble("up"), 0);

    while (a.running) Thread.sleep(20);
    MainActivityTest.bridge(a).scan();
    awaitPhase("\"phase\":\"ping\"");
    // Back during a scan both finishes the screen and cancels the scan.
    a.onBackPressed();
    assertTrue(a.isFinishing());
    assertEquals(true, awaitPhase("\"phase\":\"done\"").getBoolean("cancel"));
  }

  @Test public void failedLookupMeansNoInternet() throws Exception {
    // The .invalid domain never resolves, which the scan reports as "nointernet".
    a.speedBase = "http://nointernet.invalid";
    MainActivityTest.bridge(a).scan();
    assertEquals("nointernet", awaitPhase("\"phase\":\"error\"").getString("msg"));
  }

  @Test public void statsFollowTheirExample() {
    // From 10, 14 and 12 out of 4 sent: n 3, average 12, minimum 10, loss (4 - 3) / 4 = 25%, and
    // the expected jitter 3.0 is the mean of the gaps 4 and 2. With nothing back, all are 0 and
    // loss is 100.
    assertEquals("{\"n\":3,\"avg\":12.0,\"min\":10.0,\"jitter\":3.0,\"loss\":25.0}", a.stats(new ArrayList<>(Arrays.asList(10.0, 14.0, 12.0)), 4));
    assertEquals("{\"n\":0,\"avg\":0.0,\"min\":0.0,\"jitter\":0.0,\"loss\":100.0}", a.stats(new ArrayList<Double>(), 20));
  }

  @Test public void gatewayUnpacksLowByteFirstAndFallsBack() {
    gateway(0x0302A8C0);
    assertEquals("192.168.2.3", a.gateway());
    gateway(0);
    assertEquals("192.168.1.1", a.gateway());
  }

  @Test public void probeCountsARefusalAsAnAnswer() throws Exception {
    int closed;
    // Binding port 0 and then closing gives a port with nothing listening.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    // A refused connection still counts as an answer with a time of 0 or more, while an
    // unresolvable host gives -1.
    assertTrue(a.probe("127.0.0.1", closed, 1000) >= 0);
    assertEquals(-1.0, a.probe("nohost.invalid", 80, 1000), 0);
  }
}
