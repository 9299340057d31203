/*
 * Only onDataChanged is abstract, so a lambda can implement the contract; every other hook
 * defaults to doing nothing.
 */
package app.device;

/**
 * Screen callbacks. onDataChanged is the one a lambda implements (BaseActivity supplies it for the
 * activities); the others are for the screens that have them.
 */
public interface Callbacks {

    void onDataChanged();

    default void onReconnect() { }
    default void refresh() { }
    default void startAlarmTypeA() { }
    default void startAlarmTypeB() { }
    default void startAlarmTypeC() { }
    default void startAlarmTypeD() { }
    default void refreshMenu() { }
    default void selectSection(int section) { }
}
