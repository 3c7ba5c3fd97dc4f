/*
 * Talks to the server over HTTPS, with every call a form-encoded POST on a connection that accepts
 * the server only when its first certificate matches the configured pin. login and prefs go
 * through post, which picks the reply stream by status and adds that status to the JSON as
 * _status. Stream reuses open for /stream, feeds each response line to Sse and reports to a
 * Listener. The address and pin are read from system properties on each call, so a value set
 * before a request takes effect for it.
 */
package com.welberel.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * The server: login, the live stream and the alert prefs, all over HTTPS and trusted only by its
 * key's pin. The address and pin are the system properties welberel.server and welberel.pin; by
 * default they name the stand-in server in stubs/.
 */
final class Api {

    private Api() {}

    /**
     * Stream calls these on its own thread, not the main thread, so an implementer must post any
     * UI work itself.
     */
    interface Listener {
        void event(String name, String data);
        void connected(boolean ok);
        /** The server refused the key; the stream has stopped. */
        void denied(String err);
    }

    /**
     * Read on every call, so the tests can point requests at a server on another port before they
     * start.
     */
    static String base() {
        return System.getProperty("welberel.server", "https://localhost:8443");
    }

    private static String pin() {
        return System.getProperty("welberel.pin", "MYCmREXYGYe/gP6JDY/dlale0es2cA7BczHptnHOV1s=");
    }

    /** The server's JSON reply, with the HTTP status added as _status. */
    static JSONObject login(String key, String device, int ver) throws Exception {
        return post("/login", "key", key, "device", device, "ver", Integer.toString(ver));
    }

    /**
     * alerts goes as one comma-joined field, e.g. [sw1, pre] becomes sw1,pre. The reply is
     * discarded, so a 403 with a JSON body does not throw; only a failed connection or a reply
     * that is not JSON does.
     */
    static void prefs(String key, String device, String fcm, String lang, List<String> alerts)
            throws Exception {
        post("/prefs", "key", key, "device", device, "fcm", fcm, "lang", lang,
                "alerts", String.join(",", alerts));
    }

    /**
     * The required=1 flag is added only when the update is required.
     */
    static String updatePage(boolean required) {
        return base() + "/update" + (required ? "?required=1" : "");
    }

    private static JSONObject post(String path, String... form) throws Exception {
        HttpsURLConnection c = open(path, form);
        try {
            // Sends the request and waits for the status. Replies with status 400 or above carry
            // their body on the error stream, which is why the stream is chosen by code. A body
            // that is not JSON makes the JSONObject constructor throw to the caller.
            int code = c.getResponseCode();
            return new JSONObject(read(code < 400 ? c.getInputStream() : c.getErrorStream()))
                    .put("_status", code);
        } finally {
            // Runs in finally, so the connection is released whether reading succeeded or threw.
            c.disconnect();
        }
    }

    /** A form POST over the pinned connection; pairs of name and value. */
    private static HttpsURLConnection open(String path, String... form) throws Exception {
        // form holds names at even indexes and values at odd ones. A null value is sent empty, so
        // key=abc with a null device gives key=abc&device=.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
        }
        // A fresh connection for each request. pin() is read again in each handshake, so a changed
        // property applies to the next call.
        HttpsURLConnection c = (HttpsURLConnection) new URL(base() + path).openConnection();
        c.setSSLSocketFactory(pinned());
        c.setConnectTimeout(10_000);
        // The stream sends a comment every 15 s, so a silent minute is a dead connection.
        c.setReadTimeout(60_000);
        // Writing the body sends the request. open returns before any response is read, so the
        // caller decides how to read the status and body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return r.lines().collect(Collectors.joining("\n"));
        }
    }

    private static SSLSocketFactory pinned() throws Exception {
        // A new TLS context for each connection, holding one trust manager. It checks only
        // chain[0] against the pin, always throws for client checks and offers no issuers.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                throw new CertificateException("client");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                // A mismatch fails the handshake, so the request throws before any form data is
                // sent; the app then shows its network error.
                if (!Pin.ok(chain[0], pin())) throw new CertificateException("pin");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return ssl.getSocketFactory();
    }

    /** The live stream: Server-Sent Events on a background thread, reconnecting until halted. */
    static final class Stream implements Runnable {
        private final String key;
        private final String device;
        private final int ver;
        private final Listener listener;
        /**
         * halt() runs on another thread than run(), hence volatile. Disconnecting conn is how
         * halt() reaches a read that is in progress.
         */
        private volatile boolean halted;
        private volatile HttpsURLConnection conn;

        Stream(String key, String device, int ver, Listener listener) {
            this.key = key;
            this.device = device;
            this.ver = ver;
            this.listener = listener;
        }

        void start() {
            // Each call starts another thread, and run loops until halted, so start is meant to be
            // called once per Stream.
            new Thread(this, "stream").start();
        }

        void halt() {
            halted = true;
            HttpsURLConnection c = conn;
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            // Each pass opens /stream. A 403 reports denied and ends the thread for good.
            // Otherwise connected(true) is reported and lines go to Sse until the stream ends or
            // is halted. Any other ending, including an error status whose getInputStream throws,
            // reports connected(false) and tries again after 3 s.
            while (!halted) {
                try {
                    HttpsURLConnection c = open("/stream", "key", key, "device", device,
                            "ver", Integer.toString(ver));
                    // Stored before the status is read, so a halt() during that wait can
                    // disconnect it.
                    conn = c;
                    if (c.getResponseCode() == 403) {
                        String err = new JSONObject(read(c.getErrorStream())).optString("err");
                        // Skipped when halt() came first, so a stream stopped on purpose does not
                        // report a refusal.
                        if (!halted) listener.denied(err);
                        return;
                    }
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    // Reached only once getInputStream has succeeded, so an error status never
                    // reports connected.
                    listener.connected(true);
                    Sse sse = new Sse(listener::event);
                    // A null line means the server closed the stream; control then falls through
                    // to the retry, just as after an exception.
                    for (String line; !halted && (line = in.readLine()) != null; ) sse.line(line);
                } catch (Exception ignored) {
                    // A drop; told below and retried.
                }
                if (halted) return;
                listener.connected(false);
                try {
                    // A 3-second pause between tries; an interrupt ends the thread without another
                    // connected call.
                    Thread.sleep(3_000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
