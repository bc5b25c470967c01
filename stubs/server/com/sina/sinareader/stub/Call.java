/*
 * Holds one request and the reply built for it: the constructor merges query pairs and, for
 * form-like bodies, body pairs into one ordered map. The p, i and l readers serve that map, while
 * json, html and png set the reply type and bytes.
 */
package com.sina.sinareader.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in web API (test support): one request as the routes see it (method, host, path, the
 * query and form params merged, the raw body) and the reply they build.
 */
final class Call {
    final String method;
    final String host;
    final String path;
    final String url;
    final String contentType;
    final byte[] bodyBytes;
    final Map<String, String> params = new LinkedHashMap<String, String>();

    // reply
    int status = 200;
    String replyType = "application/json; charset=utf-8";
    byte[] replyBody = new byte[0];
    final List<String> cookies = new ArrayList<String>();

    Call(String method, String host, String path, String rawQuery, String contentType, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.url = "http://" + host + path + (rawQuery == null ? "" : "?" + rawQuery);
        this.contentType = contentType == null ? "" : contentType.toLowerCase();
        this.bodyBytes = body;
        parseForm(rawQuery);
        String text = body();
        // Form bodies (the app's POSTs); JSON bodies (stats) are left to their route.
        if (this.contentType.contains("x-www-form-urlencoded")
                || (this.contentType.length() == 0 && text.length() > 0 && !text.startsWith("{") && !text.startsWith("[")
                        && text.contains("="))) {
            // Body pairs are parsed after the query, so a body key overwrites a query key of the
            // same name.
            parseForm(text);
        }
    }

    String body() {
        return new String(bodyBytes, StandardCharsets.UTF_8);
    }

    private void parseForm(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    /** The app does not encode query values; a value that is not valid %-encoding is kept as sent. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    String p(String name) {
        return params.get(name);
    }

    String p(String name, String def) {
        String v = params.get(name);
        return v == null || v.length() == 0 ? def : v;
    }

    /** An int param; def when missing or not a number. */
    int i(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    long l(String name, long def) {
        try {
            return Long.parseLong(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    void json(Object o) {
        replyType = "application/json; charset=utf-8";
        replyBody = J.write(o).getBytes(StandardCharsets.UTF_8);
    }

    void html(String s) {
        replyType = "text/html; charset=utf-8";
        replyBody = s.getBytes(StandardCharsets.UTF_8);
    }

    void png(byte[] bytes) {
        replyType = "image/png";
        replyBody = bytes;
    }
}
