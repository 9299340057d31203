/*
 * Passive view contract for the device-settings screen; the presenter pushes device details,
 * loading state, audio and video options and message ids through it.
 */
package app.settings;

/** What DevicePresenter shows on the device-settings screen. */
public interface DeviceView {

    void showDeviceInfo(String name, String number, int inGroup, String url);

    void showPendingMessage();

    void updateAudioVideoOptions(int visible, int audioVideo, int audio);

    void setLoadingVisible(boolean isVisible);

    void setAdminChecked(boolean checked);

    void appendMessage(int messageId);
}
