package com.galmemex.schnopsn.utility.realtimedb;

/**
 * Told when realtime presence changed the lobby user list.
 */
public interface IRealtimeUserList {

    void userListGotten();
}
