package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.json.JSONObject;

/** Analytics events for progress milestones. */
public class EventReporting {

    private EventReporting() {
    }

    /** An achievement level was reached (shown in the achievements box). */
    public static void reportLevel(XMPPArchievement arch) {
        if (arch == null) {
            return;
        }
        JSONObject d = new JSONObject();
        d.put("key", arch.getKey());
        d.put("type", arch.getType());
        d.put("level", arch.getLevel());
        d.put("bonus", arch.getBonus());
        SchnopsnLog.event("LEVEL_REACHED", d);
    }
}
