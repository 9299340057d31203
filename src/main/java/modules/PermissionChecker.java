/*
 * Decides per request mode whether the current session's modules allow a request. Only USER is
 * ever restricted.
 */
package modules;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import network.RequestMode;

/** Whether the session's modules allow a kind of request: USER needs the accounts module. */
public class PermissionChecker {

    public static final PermissionChecker INSTANCE = new PermissionChecker();

    public boolean isEnabled(RequestMode mode) {
        // HYBRID always passes. USER passes only when accounts is exactly 1, so a value of 2 or 0
        // blocks it.
        return mode != RequestMode.USER || RenvaTroApplication.getSession().getModules().accounts == 1;
    }
}
