/*
 * Builds a device's settings update, sends it to the server and reports the outcome to an attached
 * DeviceView. saveConfig rewrites the device JSON, whose Config entry is a JSON object stored as a
 * string. It records the requested audio/video values, and sendSettings then PUTs the result to
 * the REST path for the device id. A flags bitmask selects the parts: 0x01 enables admin/group and
 * 0x02 changes audio/video. The host attaches and detaches the view, so it may be null by the time
 * the response arrives.
 */
package app.settings;

import app.device.UrlParams;

import network.RequestMode;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Device;

import http.HttpPutRequest;
import rest.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePresenter {

    private DeviceView view;
    Device device;

    private String url;
    /**
     * Passed as the mode argument of updateAudioVideoOptions after a failed audio/video save.
     */
    private final int defaultFlags = 0x02;
    /**
     * savedVideo and savedAudio hold the last pair the server accepted, starting at 0. audioAuto
     * and videoAuto hold the pair of the request in flight.
     */
    private int savedVideo = 0;
    private int audioAuto, videoAuto;

    private int  savedAudio = 0;

    public DevicePresenter(final Device device, final String url) {

        this.device = device;
        this.url    = url;
    }

    /**
     * view must be attached when this is called, because the next line dereferences it without a
     * check. Only the callback guards against null.
     */
    private void sendSettings(final int flags, final JSONObject jsonDevice) {

        view.setLoadingVisible(true);

        final String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());

        // Example: address "host", port 8080 and device id 7 give "host:8080/Rest/SmartPanic/7",
        // followed by the query from UrlParams.
        String strUrlBase = RenvaTroApplication.getServerConfig().getAddress() + ":" + port + "/Rest/SmartPanic/" + device.getId();

       	strUrlBase += UrlParams.buildQuery(true);

        RenvaTroApplication.getAppState().refresh();

        new HttpPutRequest(strUrlBase, "application/json", jsonDevice.toString(), new ResponseCallback() {

            @Override
            public void onResponse(final boolean isOK, final String strJson) {

                // The response can arrive after detachView, so every view call in this callback is
                // null-checked.
                if (view != null) view.setLoadingVisible(false);

                // response OK
                if (isOK) {

                    // set as admin
                    if ((flags & 0x01) > 0) {

                        device.setGroupEnabled(1);
                        if (view != null) {
                            view.appendMessage(R.string.admin_set_ok_android);
                            view.setAdminChecked(true);
                        }
                    }

                    // change audio and video
                    if ((flags & 0x02) > 0) {

                        // Success turns the in-flight pair into the confirmed pair, and a later
                        // failure rolls back to it.
                        savedAudio = audioAuto;
                        savedVideo = videoAuto;
                    }

                // response error
                } else {

                    // configuration ko
                    if ((flags & 0x01) > 0) {

                        if (view != null) {
                            view.appendMessage(R.string.set_as_admin_error);
                            view.setAdminChecked(false);
                        }
                    }

                    if ((flags & 0x02) > 0) {

                        if (view != null) view.appendMessage(R.string.edit_config_info_error);

                        // Resets both the view and the in-flight fields to the last confirmed
                        // pair.
                        if (view != null) view.updateAudioVideoOptions(defaultFlags, savedVideo, savedAudio);

                        audioAuto = savedAudio;
                        videoAuto = savedVideo;
                    }
                }

                // Shows the messages appended above in one go.
                if (view != null) view.showPendingMessage();
            }

        }, RequestMode.HYBRID).execute();
    }

    private void refreshOptions() {

        view.updateAudioVideoOptions(device.getHabilitarMultimedia(), device.getEnvioVideoAuto(), device.getEnvioAudioAuto());
    }

    public void detachView() {

        view = null;
    }

    public boolean isGroupEnabled() {

        return device.getGroupEnabled() == 1;
    }

    public Device getDevice() {

        return device;
    }

    public void refreshView() {

        view.showDeviceInfo    (device.getNombre(), device.getTelefono(), device.getGroupEnabled(), url);
        view.setAdminChecked   (device.getGroupEnabled() == 1);
        refreshOptions();
    }

    /**
     * Parses device.getJson() afresh on each call. If "Config" is missing, getString throws, the
     * catch below runs, and no request is sent.
     */
    public void saveConfig(final int video, final int audio, int flags) {

        try {

            JSONObject jsonDevice = new JSONObject(device.getJson());
            JSONObject jsonConfig;

            // An empty or whitespace-only Config string starts a new object instead of failing to
            // parse.
            if (jsonDevice.getString("Config").trim().equals("")) {
                
                jsonConfig = new JSONObject();

            } else {

                jsonConfig = new JSONObject(jsonDevice.getString("Config"));
            }

            // Nombre del dispositivo
            jsonDevice.put("Name", "");
            jsonDevice.remove("__type");

            if ((flags & 0x01) > 0) {

                // Admin values are stored as strings "1" and "0", while audio and video are stored
                // as numbers.
                jsonConfig.put("groupEnabled", "" + 1);
                jsonConfig.put("groupMax"    , "" + 0);
            }

            if ((flags & 0x02) > 0) {

                jsonConfig.put("envioAudioAuto", audio);
                jsonConfig.put("envioVideoAuto", video);
            }
            
            // Config goes back in as a string, the same form it was read in.
            jsonDevice.put("Config", jsonConfig.toString());

            // Recorded on every call, whatever the flags; only the 0x02 branches of the response
            // read them.
            videoAuto = video;
            audioAuto = audio;

            sendSettings(flags, jsonDevice);

        } catch (JSONException e) {

            // A JSON error is only logged: no request is sent and the view is not touched.
            e.printStackTrace();
        }
    }

    public void attachView(final DeviceView view) {

        this.view = view;
    }
}
