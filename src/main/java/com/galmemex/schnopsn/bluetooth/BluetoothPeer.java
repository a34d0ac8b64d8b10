package com.galmemex.schnopsn.bluetooth;

/**
 * A table found by the transport. Peers are the same when their ids are the same, so a peer that is
 * reported again replaces the earlier entry.
 */
public class BluetoothPeer {
    private final String id;
    private final String name;
    private final int rssi;

    public BluetoothPeer(String id, String name, int rssi) {
        this.id = id;
        this.name = name;
        this.rssi = rssi;
    }

    public String getId() {
        return id;
    }

    /** Signal strength in dBm; higher is nearer. */
    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BluetoothPeer)) return false;
        BluetoothPeer other = (BluetoothPeer) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "BluetoothPeer{" + id + ", " + name + ", rssi=" + rssi + '}';
    }
}
