/*
 * Stand-in for the speed-test service, which can't be reached here, on the JDK's HTTP server at
 * 127.0.0.1 on a free port: GET /__down?bytes=N sends N bytes, and POST /__up reads the whole
 * body and answers 200.
 */
package com.alvazo.net.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class SpeedStub {
  final HttpServer server;

  public SpeedStub() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/__down", x -> {
      long n = Long.parseLong(x.getRequestURI().getQuery().replace("bytes=", ""));
      byte[] buf = new byte[65536];
      x.sendResponseHeaders(200, n);
      try (OutputStream o = x.getResponseBody()) {
        for (long sent = 0; sent < n; sent += buf.length) o.write(buf, 0, (int) Math.min(buf.length, n - sent));
      } catch (java.io.IOException closedByClient) {}
    });
    server.createContext("/__up", x -> {
      try (InputStream in = x.getRequestBody()) { in.transferTo(OutputStream.nullOutputStream()); }
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    server.start();
  }

  /** The base URL that MainActivity.speedBase takes. */
  public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); }
}
