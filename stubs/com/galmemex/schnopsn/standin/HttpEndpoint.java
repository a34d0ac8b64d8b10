// Stand-in for the game's server: the HTTP paths the client calls (com.sun.net.httpserver).
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonArray;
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

/**
 * Serves one HttpServer context at "/". Paths under /img/ and under the offer-icon prefix return
 * stored bytes with 200, or 404 when none are found. Every other path looks up a function in paths
 * and replies with its JSON. Query parameters are merged with a form-encoded body. A body starting
 * with "{" is parsed as JSON instead, and one that fails to parse becomes an empty object. Each
 * function runs while holding the State lock that Handlers also takes, so HTTP requests and socket
 * messages never interleave. An unknown path gets 404 with success false.
 */
class HttpEndpoint {

    /** Where the client loads the offers' home button pictures. */
    private static final String ICONS = "/app/img/customoffers/";

    private final State state;
    private final Handlers handlers;
    private final Map<String, BiFunction<Map<String, String>, JsonObject, JsonObject>> paths = new HashMap<>();

    private HttpEndpoint(State state, Handlers handlers) {
        this.state = state;
        this.handlers = handlers;
        paths.put("/api/checkAccountCode", (q, j) -> accountCode(Json.str(j, "code", q.get("code"))));
        paths.put("/api/checkDesktopCode", (q, j) -> accountCode(Json.str(j, "code", q.get("code"))));
        paths.put("/api/resetAccountCode", (q, j) -> {
            State.User u = state.user(Json.lng(j, "userId", 0));
            if (u == null || !u.localrefs.contains(Json.str(j, "localref", null))) {
                return Json.msg("success", false);
            }
            u.accountCode = state.uniqueCode(8);
            return Json.msg("success", true, "accountCode", u.accountCode);
        });
        paths.put("/api/leagueRanking", (q, j) -> handlers.teams.leagueRanking(Json.lng(j, "tournamentId", 0)));
        paths.put("/api/tournamentResult", (q, j) -> handlers.competition.tournamentResult(state.user(Json.lng(j, "userId", 0)),
                Json.lng(j, "tournamentId", 0), Json.lng(j, "maxRanks", 0), Json.lng(j, "offset", 0)));
        paths.put("/api/inviteShare", (q, j) -> {
            state.shares.add(j);
            return Json.msg("success", true);
        });
        paths.put("/api/uploadImage", (q, j) -> upload(j));
        paths.put("/nearbyPlayers", (q, j) -> nearby(q));
        paths.put("/nameSuggestion", (q, j) -> nameSuggestion(parse(q.get("uid")), q.getOrDefault("language", "")));
        paths.put("/updateLocation", (q, j) -> {
            State.User u = state.user(Json.lng(j, "userId", parse(q.get("userId"))));
            if (u == null) {
                return Json.msg("success", false);
            }
            u.latitude = Json.dbl(j, "latitude", Double.parseDouble(q.getOrDefault("latitude", "NaN")));
            u.longitude = Json.dbl(j, "longitude", Double.parseDouble(q.getOrDefault("longitude", "NaN")));
            return Json.msg("success", true);
        });
    }

    private static long parse(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final String[] NAME_WORDS = {"Herzass", "Pikdame", "Karokoenig", "Kreuzbube", "Trumpfzehner", "Zwanziger", "Vierziger", "Schnapser"};

    /** A name no stored user has: a card word picked by the user id, numbered when all words are taken. */
    private JsonObject nameSuggestion(long uid, String language) {
        for (int i = 0; ; i++) {
            String name = NAME_WORDS[(int) ((uid + i) % NAME_WORDS.length)] + (i < NAME_WORDS.length ? "" : String.valueOf(i / NAME_WORDS.length + 1));
            if (!handlers.taken(name, -1)) {
                return Json.msg("success", true, "name", name, "language", language);
            }
        }
    }

    private JsonObject accountCode(String code) {
        State.User u = state.byCode(code);
        if (u == null || !code.trim().equalsIgnoreCase(u.accountCode)) {
            return Json.msg("success", false);
        }
        return Json.msg("success", true, "localid", u.localrefs.isEmpty() ? null : u.localrefs.iterator().next(),
                "settings", Json.msg("challengeenabled", u.challengeEnabled), "user", state.userJson(u, u));
    }

    private JsonObject upload(JsonObject j) {
        State.User u = state.user(Json.lng(j, "userId", 0));
        byte[] data;
        java.awt.image.BufferedImage img;
        try {
            data = java.util.Base64.getDecoder().decode(Json.str(j, "data", ""));
            img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
        } catch (IOException | IllegalArgumentException e) {
            img = null;
            data = null;
        }
        if (u == null || img == null) {
            return Json.msg("success", false);
        }
        long id = state.nextId();
        state.images.put(id, data);
        String url = "/img/" + id;
        String kind = Json.str(j, "kind", "profile");
        if ("profile".equals(kind)) {
            u.profileUrl = url;
        } else if ("team".equals(kind)) {
            State.Team t = state.teams.get(Json.lng(j, "teamId", 0));
            if (t == null || t.members.getOrDefault(u.id, Teams.NONE) > Teams.ADMIN) {
                return Json.msg("success", false);
            }
            t.profileUrl = url;
        }
        return Json.msg("success", true, "imageId", id, "imageUrl", url, "width", img.getWidth(), "height", img.getHeight());
    }

    private JsonObject nearby(Map<String, String> q) {
        State.User me = state.user(parse(q.get("userId")));
        double lat;
        double lon;
        double radius;
        try {
            lat = Double.parseDouble(q.getOrDefault("latitude", ""));
            lon = Double.parseDouble(q.getOrDefault("longitude", ""));
            radius = Double.parseDouble(q.getOrDefault("radius", "50000"));
        } catch (NumberFormatException e) {
            return Json.msg("success", false);
        }
        if (me != null) {
            me.latitude = lat;
            me.longitude = lon;
        }
        JsonArray players = new JsonArray();
        for (State.User u : state.users.values()) {
            if (u == me || Double.isNaN(u.latitude)) {
                continue;
            }
            double dLat = Math.toRadians(u.latitude - lat);
            double dLon = Math.toRadians(u.longitude - lon);
            double x = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(u.latitude))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double meters = 6371000 * 2 * Math.atan2(Math.sqrt(x), Math.sqrt(1 - x));
            if (meters <= radius) {
                players.add(Json.msg("userId", String.valueOf(u.id), "userName", u.name, "profile_url", u.profileUrl == null ? "" : u.profileUrl,
                        "distance", Math.round(meters), "latitude", u.latitude, "longitude", u.longitude, "eloRating", u.elo,
                        "status", state.isOnline(u.id) ? "online" : "offline"));
            }
        }
        return Json.msg("success", true, "players", players);
    }

    static HttpServer start(InetSocketAddress address, State state, Handlers handlers) throws IOException {
        HttpEndpoint endpoint = new HttpEndpoint(state, handlers);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", endpoint::serve);
        server.start();
        StandInServer.log("http listening on " + server.getAddress());
        return server;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/img/") || path.startsWith(ICONS)) {
            byte[] img;
            synchronized (state) {
                img = path.startsWith(ICONS) ? handlers.economy.icon(path.substring(ICONS.length()))
                        : state.images.get(parse(path.substring(5)));
            }
            ex.sendResponseHeaders(img == null ? 404 : 200, img == null ? -1 : img.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (img != null) {
                    os.write(img);
                }
            }
            return;
        }
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = null;
        if (body.trim().startsWith("{")) {
            try {
                json = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                json = null;
            }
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
