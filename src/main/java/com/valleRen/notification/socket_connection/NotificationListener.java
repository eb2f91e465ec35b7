/*
 * Callback contract that takes a message string and a boolean flag named after.
 */
package com.valleRen.notification.socket_connection;

public interface NotificationListener {
    void handleNotification(String  message,boolean after);
}
