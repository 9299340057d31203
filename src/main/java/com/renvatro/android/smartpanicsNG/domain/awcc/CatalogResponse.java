/*
 * Holds the catalog rows; the list starts empty, so a reply without rows gives an empty list.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Reply of /Rest/t_paneles/. */
public class CatalogResponse {
    private List<CatalogRow> rows = new ArrayList<>();

    public List<CatalogRow> getRows() { return rows; }
}
