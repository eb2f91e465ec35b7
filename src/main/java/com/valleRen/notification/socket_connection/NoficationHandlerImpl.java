/*
 * Receives JMX notifications and prints each one, with its toString text, to standard output; the
 * handback object is ignored.
 */
package com.valleRen.notification.socket_connection;

import javax.management.Notification;

public class NoficationHandlerImpl implements javax.management.NotificationListener{

    @Override
    public void handleNotification(Notification notification, Object handback) {
       System.out.println("## NOTIFICATION RECEIVED ##"+notification);
    }
}
