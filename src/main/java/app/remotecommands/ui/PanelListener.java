/*
 * A single method, so a host can pass a lambda.
 */
package app.remotecommands.ui;

/** A panel shown over the accounts list was closed. */
public interface PanelListener {

    void onPanelClosed();
}
