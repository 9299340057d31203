/*
 * Wraps an account's device list; unlike the reply wrappers, rows starts as null and is only
 * filled through setRows.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.renvatro.android.smartpanicsNG.domain.Device;

import java.util.List;

/** The devices of an account, kept in saved state. */
public class RowsResponse {
    private List<Device> rows;

    public List<Device> getRows() { return rows; }
    public void setRows(List<Device> rows) { this.rows = rows; }
}
