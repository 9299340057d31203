/*
 * Checks that the account module labels map the server's view names to localized titles. Each
 * label is built by Gson from a module entry in which only the view name changes; any view name
 * not matched exactly, including one that differs only in case, gives "-".
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Module titles of the account module list, as the server's module entries give them. */
@RunWith(RobolectricTestRunner.class)
public class AwccLabelTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The view name is placed into the JSON unescaped, so it must not contain a quote or
     * backslash.
     */
    private static AwccLabel label(String view) {
        return new Gson().fromJson("{\"text\":\"x\",\"view\":\"" + view + "\",\"profile\":\"1\"}", AwccLabel.class);
    }

    @Test
    public void moduleViewsGetLocalizedTitles() {
        assertEquals("Usuarios", label("griduser").getText(context));
        assertEquals("Teléfonos Security24", label("smartpanicgridview").getText(context));
        assertEquals("SMS", label("notificacionespanelview").getText(context));
    }

    @Test
    public void unknownOrDifferentlyCasedViewGivesDash() {
        // "GridUser" gives "-" while "griduser" gives its title, so the lookup is case sensitive.
        assertEquals("-", label("GridUser").getText(context));
        assertEquals("-", label("other").getText(context));
    }
}
