/*
 * Stand-in for a home router, a device that can't be had here: plain http on 127.0.0.1:80 and TLS
 * on 127.0.0.1:443, with the key that keytool makes at build time (target/router.p12). "/" is a
 * DSL status page that lists devices by MAC and IP; other paths are 404. Given a login
 * ("user:pass"), it answers 401 to any request without that Basic login. The last request's
 * headers are kept for the tests to read.
 */
package com.alvazo.net.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RouterStub {
  public static final String PAGE = "<html><body><h2>DSL Status</h2><pre>\n"
      + "Line Rate Downstream: 16384 kbps\nSNR Margin Downstream: 9.5 dB\n"
      + "AA:BB:CC:00:11:22 192.168.1.10 phone\n"
      + "aa-bb-cc-00-11-33 192.168.1.11\n"
      + "</pre></body></html>";
  /** The Authorization header that a login asks for, or null when none is wanted. */
  final String want;
  final HttpServer http;
  final HttpsServer https;
  public volatile Headers last;

  public RouterStub(String login) throws Exception {
    want = login == null ? null : "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.ISO_8859_1));
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("target/router.p12")) { ks.load(in, "router".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "router".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 8);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 8);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    for (HttpServer s : new HttpServer[] {http, https}) { s.createContext("/", this::answer); s.start(); }
  }

  void answer(HttpExchange x) throws java.io.IOException {
    last = x.getRequestHeaders();
    int code = 200;
    if (want != null && !want.equals(x.getRequestHeaders().getFirst("Authorization"))) {
      code = 401; x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"router\"");
    } else if (!x.getRequestURI().getPath().equals("/")) code = 404;
    byte[] body = (code == 200 ? PAGE : "<html><body>" + code + "</body></html>").getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    x.sendResponseHeaders(code, body.length);
    try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }

  public void stop() { http.stop(0); https.stop(0); }
}
