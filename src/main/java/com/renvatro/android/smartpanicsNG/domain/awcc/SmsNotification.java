/*
 * An SMS notification row that adds the message body to the inherited recipient and always reports
 * type 1.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** Row of /Rest/search/smsqueue. */
public class SmsNotification extends NotificationItem {
    private String cuerpo;

    @Override
    public int getNotificationType() { return 1; }

    public String getCuerpo() { return cuerpo; }
}
