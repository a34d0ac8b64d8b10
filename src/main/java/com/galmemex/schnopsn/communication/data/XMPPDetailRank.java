/*
 * Holds one rank entry's boxed rank, score and credits values, which stay null until assigned, and
 * exposes them through read-only getters.
 */
package com.galmemex.schnopsn.communication.data;

import java.util.HashMap;
import java.util.Map;

public class XMPPDetailRank {

    public XMPPDetailRank()  {
    }
    
    private Long rank;

    private Long score;

    private Long credits;

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getRank() {
        return rank;
    }

    public Long getScore() {
        return score;
    }

    public Long getCredits() {
        return credits;
    }
}
