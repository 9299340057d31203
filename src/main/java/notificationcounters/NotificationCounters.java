/*
 * Reads the menu and notification-centre states from the session's modules, taking them once when
 * the object is made. shouldRecreate then compares that snapshot with what the session gives now.
 * A caller keeps one instance, reads the states through the getters, and rebuilds its menus when
 * shouldRecreate returns true.
 */
package notificationcounters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import model.LoginResponse;

/**
 * Which menu and notification-centre entries show, as the session's modules say when this object
 * is made (0 hidden, 1 on, 2 shown grey). shouldRecreate tells that the modules changed since.
 */
public class NotificationCounters {

    /**
     * This holds the object the session returned, not copies of its fields. A change therefore
     * shows only when the session later returns a different Modules object with different values.
     */
    private final LoginResponse.Modules modules = RenvaTroApplication.getSession().getModules();

    public int getChatState() { return modules.chat; }
    public int getMessagesState() { return modules.messages; }
    public int getSurveysState() { return modules.surveys; }
    public int getHereIAmState() { return modules.hereIAm; }
    /**
     * The label may be null in Modules, so "" is given instead.
     */
    public String getHereIAmLabel() { return modules.hereIAmLabel == null ? "" : modules.hereIAmLabel; }
    public int getTechnicalServiceCount() { return modules.technicalService; }
    public int getCommandsCount() { return modules.commands; }

    public boolean shouldRecreate() {
        // Compares only the counts shown here plus awcc. A change to hereIAmLabel, video or the
        // account counts alone returns false.
        LoginResponse.Modules now = RenvaTroApplication.getSession().getModules();
        return now.chat != modules.chat || now.messages != modules.messages || now.surveys != modules.surveys
                || now.hereIAm != modules.hereIAm || now.technicalService != modules.technicalService
                || now.commands != modules.commands || now.awcc != modules.awcc;
    }
}
