package com.galmemex.schnopsn;

/** Receives the number of unread answers from support. */
public interface SupportUnreadListener {

    void supportUnreadUpdated(int count);
}
