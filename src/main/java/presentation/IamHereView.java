/*
 * The operations the presenter calls on the screen; each toggle takes a boolean, so one method
 * both shows and hides its part.
 */
package presentation;

import com.google.android.gms.maps.model.LatLng;

/** The "I am here" detail screen as its presenter drives it. */
public interface IamHereView {
    void setVideoEnabled(boolean enabled);

    void setAudioEnabled(boolean enabled);

    void setImageEnabled(boolean enabled);

    void showMain(boolean show);

    void showProgress(boolean show);

    void showRetry(boolean show);

    void showMessage(String text);

    void showMultimedia();

    /**
     * point is null when the event has no latitude or longitude; accuracyMeters carries the
     * event's precision value.
     */
    void showLocation(LatLng point, long accuracyMeters);
}
