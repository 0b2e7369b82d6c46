/*
 * Fetches a router's root page over TLS while accepting any certificate and every protocol version
 * the socket supports. fetch connects, handshakes, sends one HTTP/1.0 GET with an optional extra
 * header line, reads until the server closes, and returns the whole response as text. statusOf
 * keeps the response's first line, and b64 builds the value for a Basic login header.
 */
package com.alvazo.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** طلب صفحة الراوتر على TLS بأي شهادة وأي إصدار تشفير، حتى القديم (TLS 1.0/1.1) */
public class RouterProbe {

    /** base64 من غير سطور جديدة، لسطر Authorization: Basic */
    static String b64(byte[] b) {
        // NO_WRAP keeps the encoded value on one line, as a header value must be.
        return android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
    }

    /** الرد كله (سطر الحالة والهيدرز والصفحة) كنص، أو null لو مفيش رد في خلال ثواني */
    static String fetch(String host, int port, String auth) {
        SSLSocket s = null;
        try {
            // These checks accept every chain, so a router's self-signed certificate does not end
            // the handshake.
            TrustManager[] all = { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String t) {}
                public void checkServerTrusted(X509Certificate[] c, String t) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, all, null);
            s = (SSLSocket) ctx.getSocketFactory().createSocket();
            // Turns on every supported protocol, including older ones the platform may leave off
            // by default.
            s.setEnabledProtocols(s.getSupportedProtocols());
            s.connect(new InetSocketAddress(host, port), 5000);
            // The 5000 ms read timeout makes a silent server end the read with an exception, so
            // fetch returns null.
            s.setSoTimeout(5000);
            s.startHandshake();
            OutputStream o = s.getOutputStream();
            // HTTP/1.0 lets the server close after one response, which ends the read loop; auth
            // must be a full header line such as "Authorization: Basic YWRtaW46cHc=".
            String req = "GET / HTTP/1.0\r\nHost: " + host + "\r\n" + (auth != null ? auth + "\r\n" : "") + "\r\n";
            o.write(req.getBytes("ISO-8859-1")); o.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // An empty response gives null, the same as a failure.
            return out.size() > 0 ? out.toString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        } finally {
            try { if (s != null) s.close(); } catch (Exception ignored) {}
        }
    }

    /** سطر الحالة، زي HTTP/1.0 200 OK */
    static String statusOf(String resp) {
        // Without a CRLF the whole text counts as the status line, so "no status" comes back
        // unchanged.
        int e = resp.indexOf("\r\n");
        return e >= 0 ? resp.substring(0, e) : resp;
    }
}
