package com.galmemex.schnopsn.communication;

/**
 * Told when the data of a shown user changed.
 */
public interface IUserUpdateReceiver {

    void userUpdated();
}
