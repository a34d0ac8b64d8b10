package com.galmemex.schnopsn;

/** Set on the platform with GameListener.setPushNotificationListener; receives incoming pushes. */
public interface PushNotificationListener {

    void notificationReceived(PushNotification notification);
}
