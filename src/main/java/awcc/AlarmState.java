/*
 * Static read-throughs to the session's AWCC module flags; each call reads the config anew, and
 * nothing is cached here.
 */
package awcc;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** The account-management (AWCC) module flags of the session: 0 = off or not loaded, 1 = on. */
public class AlarmState {

    public static int getState() { return RenvaTroApplication.getAwccConfig().getModules().awcc; }
    public static int getFixedAccountsFlag() { return RenvaTroApplication.getAwccConfig().getModules().fixedAccounts; }
    public static int getMobileAccountsFlag() { return RenvaTroApplication.getAwccConfig().getModules().mobileAccounts; }
    public static int getVideoFlag() { return RenvaTroApplication.getAwccConfig().getModules().video; }
}
