package com.galmemex.schnopsn.bluetooth;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;

/**
 * Wire format of a Bluetooth table: one compact JSON object per line, its kind under "type".
 * <ul>
 * <li>hi: protocol version "v", player "name", host's "tableId" (absent from the guest)</li>
 * <li>bye: orderly leave</li>
 * <li>deal: the host's GameLogic state seen from the guest ("state"), the shuffle "seed" (as text,
 * so no JSON reader rounds it) and "newGame"</li>
 * <li>move: one Transition, move key "key" and card "card" in template form (absent for a close)</li>
 * <li>fold, show: the sender folds or shows its hand</li>
 * <li>next: accepted and ignored by the receiver</li>
 * </ul>
 */
public final class BtProtocol {

    private static final int VERSION = 1;

    private static final String TYPE = "type";

    private BtProtocol() {
    }

    public static String hello(String name, String tableId) {
        JSONObject msg = message("hi");
        msg.put("v", VERSION);
        msg.put("name", name == null ? "" : name);
        if (tableId != null) {
            msg.put("tableId", tableId);
        }
        return msg.toString();
    }

    public static int helloVersion(JSONObject msg) {
        return msg.has("v") ? msg.getInt("v") : 0;
    }

    public static String helloName(JSONObject msg) {
        return msg.has("name") ? msg.getString("name") : "";
    }

    public static String helloTableId(JSONObject msg) {
        return msg.has("tableId") ? msg.getString("tableId") : null;
    }

    public static String bye() {
        return message("bye").toString();
    }

    public static String show() {
        return message("show").toString();
    }

    public static String fold() {
        return message("fold").toString();
    }

    public static String deal(JSONObject state, long seed, boolean isNewGame) {
        JSONObject msg = message("deal");
        msg.put("state", state);
        msg.put("seed", Long.toString(seed));
        msg.put("newGame", isNewGame);
        return msg.toString();
    }

    public static JSONObject dealState(JSONObject msg) {
        return msg.getJSONObject("state");
    }

    public static long dealSeed(JSONObject msg) {
        return Long.parseLong(msg.getString("seed"));
    }

    public static boolean dealIsNewGame(JSONObject msg) {
        return msg.getBoolean("newGame");
    }

    public static String move(Transition transition) {
        JSONObject msg = message("move");
        msg.put("key", transition.getMoveKey());
        if (transition.getCard() != null) {
            msg.put("card", transition.getCard().getCardString());
        }
        return msg.toString();
    }

    /** Returns null for a malformed move, which the receiver ignores. */
    public static Transition parseMove(JSONObject msg) {
        try {
            Card card = msg.has("card") ? new Card(msg.getString("card")) : null;
            return new Transition(card, msg.getInt("key"), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null for a line that is no JSON object. */
    public static JSONObject parse(String line) {
        if (line == null) {
            return null;
        }
        try {
            return new JSONObject(line.trim());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getType(JSONObject msg) {
        return msg != null && msg.has(TYPE) ? msg.getString(TYPE) : null;
    }

    /**
     * A GameLogic.getGameState as the other side sees it: my/your hands, scores and close points
     * swapped, team keys mapped ME to YOU and back; stack, trump, lead and played cards stay.
     */
    public static JSONObject mirrorState(JSONObject state) {
        JSONObject mirrored = new JSONObject();
        for (String key : state.keySet()) {
            Object value = state.get(key);
            if (key.equals("turnPlayerKey") || key.equals("closeTeamKey") || key.equals("winTeamKey")
                    || key.equals("starterKey")) {
                mirrored.put(key, otherTeam(state.getInt(key)));
            } else if (key.equals("trump")) {
                // getGameState keeps the trump as a Card object; the wire carries its text.
                mirrored.put(key, value.toString());
            } else if (key.startsWith("my")) {
                mirrored.put("your" + key.substring(2), value);
            } else if (key.startsWith("your")) {
                mirrored.put("my" + key.substring(4), value);
            } else {
                mirrored.put(key, value);
            }
        }
        return mirrored;
    }

    private static int otherTeam(int team) {
        if (team == GameLogic.ME) return GameLogic.YOU;
        if (team == GameLogic.YOU) return GameLogic.ME;
        return team;
    }

    private static JSONObject message(String type) {
        JSONObject msg = new JSONObject();
        msg.put(TYPE, type);
        return msg;
    }
}
