/*
 * Common base for e-mail and SMS rows: it holds the shared recipient, while each subclass reports
 * its own fixed type code.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

/** A notification sent for an account: an e-mail (type 0) or an SMS (type 1). */
public abstract class NotificationItem {
    private String destino;

    public abstract int getNotificationType();

    public String getDestino() { return destino; }
}
