/*
 * Coordinates one detail screen. load() hides the retry and main views, shows progress and asks
 * the interactor for the event. On success the event goes into the static evento, each attachment
 * button is enabled by whether its list has items, and the message is shown. The position is drawn
 * only once both the load has succeeded and onMapReady() has run, in either order, through the
 * loaded and mapReady flags. attach() must come before load(), since every step calls the view.
 */
package presentation;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import interactor.IamHereDetail;
import interactor.IamHereDetailInteractor;
import model.IamHereEvent;
import ui.ApiCallback;

/**
 * Loads the event through the interactor and drives the view: progress, then the main view with the
 * attachment buttons and the position (once the map is ready too), or the retry view.
 */
public class IamHerePresenter {

    /** The last event loaded (the screen reads the sender's name from it). */
    public static IamHereDetail evento = new IamHereDetail();

    private final IamHereDetailInteractor interactor;
    private IamHereView view;
    /**
     * The shown code only ever sets these to true; showLocation() is called from both paths and
     * draws when both are set.
     */
    private boolean loaded;
    private boolean mapReady;

    public IamHerePresenter(IamHereDetailInteractor interactor, IamHereEvent event) {
        this.interactor = interactor;
    }

    public void attach(IamHereView view) {
        this.view = view;
    }

    public void load() {
        view.showRetry(false);
        view.showMain(false);
        view.showProgress(true);
        interactor.load(new ApiCallback<IamHereDetail>() {
            @Override
            public void onSuccess(IamHereDetail detail) {
                evento = detail;
                loaded = true;
                view.showProgress(false);
                view.showMain(true);
                view.setAudioEnabled(!detail.getAudios().isEmpty());
                view.setVideoEnabled(!detail.getVideos().isEmpty());
                view.setImageEnabled(!detail.getImagenes().isEmpty());
                // The multimedia area appears when any of the three lists has an item, e.g. two
                // images and no audio or video still show it.
                if (!detail.getAudios().isEmpty() || !detail.getVideos().isEmpty() || !detail.getImagenes().isEmpty()) {
                    view.showMultimedia();
                }
                view.showMessage(detail.getMensaje());
                showLocation();
            }

            @Override
            public void onError(Throwable error) {
                // On failure evento keeps the previous event and loaded keeps its value.
                view.showProgress(false);
                view.showRetry(true);
            }
        });
    }

    public void onMapReady() {
        mapReady = true;
        showLocation();
    }

    private void showLocation() {
        if (loaded && mapReady) {
            // A missing latitude or longitude passes a null point instead of a made-up one,
            // leaving the view to decide what to draw; the precision is passed on as is.
            LatLng point = evento.getLatitud() == null || evento.getLongitud() == null ? null
                    : new LatLng(evento.getLatitud(), evento.getLongitud());
            view.showLocation(point, evento.getPrecision());
        }
    }

    /**
     * These read the static evento, so before any successful load they return the lists of the
     * initial IamHereDetail object.
     */
    public ArrayList<String> audios() {
        return evento.getAudios();
    }

    public ArrayList<String> videos() {
        return evento.getVideos();
    }

    public ArrayList<String> images() {
        return evento.getImagenes();
    }
}
