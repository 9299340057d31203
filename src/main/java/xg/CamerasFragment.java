/*
 * Shows two lists: the saved camera groups, rebuilt from VideoGroupPrefs on every onResume, and
 * the account's cameras, fetched from the REST API. loadCameras shows the loading view and sends
 * the request. On success it flattens the response into header and channel rows, stores them with
 * VideoGroupPrefs.setChannels and shows them. Any failure, whether from the server or from
 * parsing, hides loading, shows the retry view and a toast, and the retry button runs loadCameras
 * again. Tapping a group passes only its list position to VideoGroupActivity.
 */
package xg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.features.taccount.cameras.VideoGroupActivity;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.device.NetworkUtils;
import app.device.UrlParams;
import prefs.VideoGroupPrefs;
import rest.ResponseCallback;
import rest.RestRequest;

/**
 * The VIDEOS tab: the saved camera groups (tap one to watch it, or make a new one) and the cameras
 * of the account as the server lists them, one header per video device.
 */
public class CamerasFragment extends Fragment {

    /**
     * The views are bound in onCreateView, and onResume and the request callback use them
     * afterwards.
     */
    private ListView groupsList;
    private ListView videosList;
    private TextView noGroups;
    private View loading;
    private View retry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cameras, container, false);
        groupsList = view.findViewById(R.id.lvGroups);
        videosList = view.findViewById(R.id.lvVideos);
        noGroups = view.findViewById(R.id.labelNoGroups);
        loading = view.findViewById(R.id.view_loading);
        retry = view.findViewById(R.id.view_retry);
        view.findViewById(R.id.btn_retry).setOnClickListener(v -> loadCameras());
        view.findViewById(R.id.btnNewGroup).setOnClickListener(v -> startActivity(
                new Intent(getContext(), VideoGroupManagerActivity.class).putExtra("com.renvatro.android.Security24.newGroup", true)));
        // Only the row position is sent; it equals the group's index in
        // VideoGroupPrefs.getVideoGroups(), because onResume builds the names in that order.
        groupsList.setOnItemClickListener((parent, row, position, id) -> startActivity(
                new Intent(getContext(), VideoGroupActivity.class).putExtra("position", position)));
        // The camera request runs on every view creation, not only the first.
        loadCameras();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume makes groups created in VideoGroupManagerActivity appear when
        // the user returns to this screen.
        List<String> names = new ArrayList<>();
        for (VideoGroup group : VideoGroupPrefs.getVideoGroups()) {
            names.add(group.getGroupName());
        }
        groupsList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        noGroups.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadCameras() {
        loading.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        // For account 42 the path is "/Rest/Cuenta/42/Video?page=1&start=0", followed by whatever
        // UrlParams.buildQuery(false) appends.
        String url = NetworkUtils.getBaseUrl()
                + "/Rest/Cuenta/" + RenvaTroApplication.getAccount().getAccountId() + "/Video?page=1&start=0" + UrlParams.buildQuery(false);
        new RestRequest(url, RenvaTroApplication.getSession().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                // The response can arrive after the fragment is detached; a null context then
                // drops it, since the Toast and adapter both need a context.
                if (getContext() == null) {
                    return;
                }
                loading.setVisibility(View.GONE);
                try {
                    // Turning a failed response into an exception sends server errors and JSON
                    // errors down the same retry-and-toast path.
                    if (!success) {
                        throw new IllegalStateException(body);
                    }
                    List<VideoChannel> channels = parseChannels(new JSONArray(body));
                    // The channels are stored before they are shown, so other screens read the
                    // same list that is displayed.
                    VideoGroupPrefs.setChannels(channels);
                    videosList.setAdapter(new VideoAdapter(getContext(), channels));
                } catch (Exception e) {
                    retry.setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), R.string.connection_error_android, Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /** Each video device becomes a header row followed by its channels, with the stream URL of its camera type. */
    static List<VideoChannel> parseChannels(JSONArray devices) throws Exception {
        List<VideoChannel> channels = new ArrayList<>();
        // Each device adds a header row followed by its channels, so two devices with 2 and 3
        // channels give 7 rows: H, c, c, H, c, c, c.
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            VideoChannel header = new VideoChannel();
            // A header carries only its name and the header flag.
            header.setName(device.getString("nombre"));
            header.setHeader(true);
            channels.add(header);
            JSONArray canales = device.getJSONArray("canales");
            for (int j = 0; j < canales.length(); j++) {
                JSONObject canal = canales.getJSONObject(j);
                VideoChannel channel = new VideoChannel();
                // The id joins the device Id and the channel number, so device "17" channel "2"
                // gives "17-2".
                channel.setId(device.getString("Id") + "-" + canal.getString("canal"));
                channel.setName(canal.getString("nombre"));
                // Missing optional fields become "" through optString, but a missing required key
                // makes getString or getLong throw; that aborts the whole parse and leads to the
                // retry view.
                channel.setDescription(canal.optString("descripcion"));
                channel.setIdCuenta(device.getLong("CuentaId"));
                channel.setIdVideo(device.getInt("idVideo"));
                // The branch uses the camera type the channel reports after its ids are set. The
                // two named types take their connection fields from the device object, and every
                // other type streams from cLink.
                if (channel.getCameraType() == VideoChannel.TYPE_HIKVISION) {
                    channel.setHikvisionValues(device.getString("ip"), device.getString("puerto"), device.getString("usuario"),
                            device.getString("password"), canal.getString("canal"), device.getString("codec"));
                } else if (channel.getCameraType() == VideoChannel.TYPE_DGUARD) {
                    channel.setDGuardValues(device.getString("ip"), device.getString("puerto"), canal.getString("dominio"),
                            device.getString("usuario"), device.getString("password"));
                } else {
                    channel.setcLink(canal.optString("cLink"));
                    // A channel without cLink ends up with an empty stream.
                    channel.setStream(channel.getcLink());
                }
                channels.add(channel);
            }
        }
        return channels;
    }
}
