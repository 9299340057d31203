/*
 * Holds e-mail notification rows, an empty list until a reply fills it.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

public class MailProgramResponse {
    private List<EmailNotification> rows = new ArrayList<>();

    public List<EmailNotification> getRows() { return rows; }
}
