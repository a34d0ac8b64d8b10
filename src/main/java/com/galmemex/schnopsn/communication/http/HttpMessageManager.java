/*
 * Sends blocking HTTP requests and hands back the reply body as UTF-8 text. The POST and GET
 * methods each open a fresh connection with the same timeouts and then share readReply, which
 * turns any status outside 2xx into null. Exceptions are logged and also give null, and the
 * finally block disconnects the connection on every path.
 */
package com.galmemex.schnopsn.communication.http;

import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls: JSON POST and GET. Both return the reply body, or null on any failure.
 */
public class HttpMessageManager {

    /**
     * Connecting may take up to 8 s and each read up to 10 s; hitting either limit throws, which
     * the callers log before returning null.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 10000;

    public static String doSendHttpMessage(String url, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null body is sent as an empty one, and the fixed length is the UTF-8 byte count
            // rather than the character count, so a body like "ä" declares 2 bytes.
            byte[] out = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(out);
            }
            return readReply(con, url);
        } catch (Exception e) {
            SchnopsnLog.v("HTTP POST " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static String doSendHttpGetRequest(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setRequestMethod("GET");
            return readReply(con, url);
        } catch (Exception e) {
            SchnopsnLog.v("HTTP GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static String readReply(HttpURLConnection con, String url) throws Exception {
        int code = con.getResponseCode();
        // The status is checked before getInputStream, which throws for error statuses; for
        // example a 404 is logged here and returns null without reading a body.
        if (code < 200 || code >= 300) {
            SchnopsnLog.v("HTTP " + url + " answered " + code);
            return null;
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Bytes are collected first and decoded once at the end, so a multi-byte character
            // split across two reads still decodes correctly.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
