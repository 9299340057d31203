/*
 * Implemented by the panels' host; both methods are abstract, so the host must handle both.
 */
package app.remotecommands.ui;

/** The commands and sent-commands panels report to their host: a command was sent, or the panel was closed. */
public interface CommandListener {

    void onCommandSent();

    void onClose();
}
