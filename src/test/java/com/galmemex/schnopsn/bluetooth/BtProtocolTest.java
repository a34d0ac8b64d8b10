/*
 * Round-trips BtProtocol messages through their text form and parse, checking that hello fields
 * come back as sent and a null table id stays null, and that unparseable text, or a move message
 * without its move data, yields null.
 */
package com.galmemex.schnopsn.bluetooth;

import com.galmemex.schnopsn.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BtProtocolTest {

    @Test
    void helloAndMalformedLines() {
        JSONObject hi = BtProtocol.parse(BtProtocol.hello("Anna", "table-1"));
        assertEquals("hi", BtProtocol.getType(hi));
        assertEquals(1, BtProtocol.helloVersion(hi));
        assertEquals("Anna", BtProtocol.helloName(hi));
        assertEquals("table-1", BtProtocol.helloTableId(hi));
        assertNull(BtProtocol.helloTableId(BtProtocol.parse(BtProtocol.hello("Ben", null))));
        assertEquals("bye", BtProtocol.getType(BtProtocol.parse(BtProtocol.bye())));
        assertNull(BtProtocol.parse("not json"));
        assertNull(BtProtocol.parseMove(BtProtocol.parse("{\"type\":\"move\"}")));
    }
}
