/*
 * An e-mail notification row that adds the subject to the inherited recipient and always reports
 * type 0.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** Row of /Rest/search/SmartMailProgramCuenta. */
public class EmailNotification extends NotificationItem {
    private String asunto;

    @Override
    public int getNotificationType() { return 0; }

    public String getAsunto() { return asunto; }
}
