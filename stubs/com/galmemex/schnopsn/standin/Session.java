// Stand-in for the game's server: one client connection and the user bound to it at logon.
package com.galmemex.schnopsn.standin;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;

class Session {

    final WebSocket conn;
    /** The user bound at quickLogon/confirmLogon/bind; null before. */
    Long userId;
    /** True after confirmLogon or bind: the user counts as online. */
    boolean loggedOn;
    /** Realtime presence watches by scope ("lobby", "friends", "profile"). */
    final java.util.Map<String, java.util.Set<Long>> watches = new java.util.HashMap<>();
    /** Last presence status sent per watched user id. */
    final java.util.Map<Long, Integer> presenceSent = new java.util.HashMap<>();
    boolean onlineScreen;
    /** The special offer is pushed once per connection, not at each logon confirm (the client confirms after every game). */
    boolean offerPushed;

    Session(WebSocket conn) {
        this.conn = conn;
    }

    /** Sends one application message as {"data": "<message JSON string>"}. */
    void send(JsonObject message) {
        JsonObject frame = new JsonObject();
        frame.addProperty("data", message.toString());
        SocketEndpoint.send(conn, frame.toString());
        if (!"ack".equals(Json.str(message, "type", ""))) {
            StandInServer.log("-> " + userId + " " + abbreviate(message.toString()));
        }
    }

    static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
