/*
 * Describes a main-menu entry whose icon is stored as a drawable name and turned into a resource
 * id through the application's resources only when asked for.
 */
package com.renvatro.android.smartpanicsNG.domain;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** An additional main-menu entry: the title of the function it opens, its icon (a drawable name) and whether it is usable. */
public class MainMenuItem {

    private String title = "";
    private String icon = "";
    private boolean enabled;

    public String getTitle() {
        return title;
    }

    public int getMenuIcon() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // getIdentifier returns 0 when no drawable has that name, which includes the empty default
        // icon.
        return app.getResources().getIdentifier(icon, "drawable", app.getPackageName());
    }

    public boolean isEnabled() {
        return enabled;
    }
}
