// Stand-in for the game's server: the HTTP paths the client calls (com.sun.net.httpserver).
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

class HttpEndpoint {

    private final State state;
    private final Map<String, BiFunction<Map<String, String>, JsonObject, JsonObject>> paths = new HashMap<>();

    private HttpEndpoint(State state) {
        this.state = state;
    }

    static HttpServer start(InetSocketAddress address, State state) throws IOException {
        HttpEndpoint endpoint = new HttpEndpoint(state);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", endpoint::serve);
        server.start();
        StandInServer.log("http listening on " + server.getAddress());
        return server;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = null;
        if (body.trim().startsWith("{")) {
            json = JsonParser.parseString(body).getAsJsonObject();
        } else {
            params.putAll(query(body));
        }
        BiFunction<Map<String, String>, JsonObject, JsonObject> h = paths.get(path);
        JsonObject reply;
        int code = 200;
        if (h == null) {
            code = 404;
            reply = Json.msg("success", false, "message", "unknown path " + path);
        } else {
            synchronized (state) {
                reply = h.apply(params, json == null ? new JsonObject() : json);
            }
        }
        StandInServer.log("http " + path + " -> " + Session.abbreviate(reply.toString()));
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> map = new HashMap<>();
        if (q == null || q.isEmpty()) {
            return map;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
