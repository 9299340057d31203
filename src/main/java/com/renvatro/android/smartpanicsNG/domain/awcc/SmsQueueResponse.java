/*
 * Holds one page of queued SMS rows plus the server's total count, which need not equal the number
 * of rows held here.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

public class SmsQueueResponse {
    private long total;
    private List<SmsNotification> rows = new ArrayList<>();

    public long getTotal() { return total; }
    public List<SmsNotification> getRows() { return rows; }
}
