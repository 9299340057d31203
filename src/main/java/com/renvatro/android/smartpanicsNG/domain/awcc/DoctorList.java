/*
 * Holds the doctor and health-plan rows, starting as an empty list when the reply has none.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/t_medicos/. */
public class DoctorList {
    private List<DoctorEntry> rows = new ArrayList<>();

    public List<DoctorEntry> getRows() { return rows; }
}
