/*
 * Lists the members of the current group and opens a member's panel on tap. onViewCreated starts
 * loadMembers, which asks the REST search endpoint for up to 1000 rows filtered by group and
 * account id. The reply goes to showMembers, which rebuilds the llMiembros list with one memberRow
 * per parsable Device and toggles the empty-state label. A tap goes through openMember, which
 * packs the device and its photoUrl into arguments and shows GroupMemberActivity through
 * showFragment on the child fragment manager.
 */
package bf;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Device;
import com.renvatro.android.smartpanicsNG.features.tgroup.GroupMemberActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.NetworkUtils;
import app.device.UrlParams;
import rest.ResponseCallback;
import rest.RestRequest;

/**
 * The GROUPS tab: the phones of this phone's group (llButtons, one row each with name, phone and an
 * admin star). A row opens the member's panel over the list (flGroupContent), on this tab's own
 * back stack, which Home pops on back.
 */
public class FragmentNavigator extends Fragment {

    /** Shows a fragment over the group list, on the back stack of the manager given (this tab's). */
    public static void showFragment(FragmentManager manager, Fragment fragment) {
        // replace drops whatever sits in flGroupContent, and addToBackStack lets back undo that
        // and return to the list; commit runs the change asynchronously.
        manager.beginTransaction().replace(R.id.flGroupContent, fragment).addToBackStack(null).commit();
    }

    /**
     * A second entry point that does exactly what showFragment does.
     */
    public static void openFragment(FragmentManager manager, Fragment fragment) {
        showFragment(manager, fragment);
    }

    /** The member's photo in the server gallery: its image name, else "<account>_<user>.jpg". */
    public static String photoUrl(Device device) {
        // An empty image name falls back to the account and user ids: account 7 and user 42 give
        // "7_42.jpg", so the URL ends in /Gallery/7_42.jpg.
        String name = !device.getUsucImagen().isEmpty() ? device.getUsucImagen() : device.getUsuiIdCuenta() + "_" + device.getUsuiId() + ".jpg";
        return NetworkUtils.getBaseUrl() + "/Gallery/" + name;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMembers();
    }

    private void loadMembers() {
        // The filter is a JSON array of property/value pairs; the ids go in unquoted, so they must
        // be plain numbers for the array to be valid JSON.
        String filter = "[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getAppConfigData().getGroupId()
                + "},{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getAppConfigData().getAccountId() + "}]";
        // Uri.encode escapes the brackets, quotes and commas of the filter so it travels as one
        // query value; limit=1000 caps how many members can show.
        String url = NetworkUtils.getBaseUrl()
                + "/rest/search/smartpaniccuenta?limit=1000&filter=" + Uri.encode(filter) + UrlParams.buildQuery(false);
        new RestRequest(url, RenvaTroApplication.getSession().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // The reply can arrive after the view is destroyed; showMembers calls requireView,
                // which would throw then, so such replies are dropped.
                if (getView() != null) {
                    showMembers(success, response);
                }
            }
        }).execute();
    }

    private void showMembers(boolean success, String response) {
        LinearLayout list = requireView().findViewById(R.id.llMiembros);
        // Clearing first lets a repeat load replace the rows rather than add to them.
        list.removeAllViews();
        try {
            if (!success) {
                // A failed call becomes an exception, so it takes the same toast path as a
                // malformed reply.
                throw new IllegalStateException(response);
            }
            JSONArray rows = new JSONObject(response).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                Device device = new Device();
                // Rows that parseJson rejects are skipped without any message.
                if (device.parseJson(rows.getJSONObject(i))) {
                    list.addView(memberRow(list, device));
                }
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.connection_error_android, Toast.LENGTH_LONG).show();
        }
        // Runs after success and failure alike, so an error that left no rows also shows the
        // no-members label.
        requireView().findViewById(R.id.tvSinMiembros).setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private View memberRow(ViewGroup parent, Device device) {
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_group_member, parent, false);
        ((TextView) row.findViewById(R.id.labelName)).setText(device.getNombre().replace("<>", ""));
        ((TextView) row.findViewById(R.id.labelPhone)).setText(device.getTelefono());
        // INVISIBLE keeps the star's space, so names and phones line up whether or not
        // getGroupEnabled() is 1.
        row.findViewById(R.id.ivAdmin).setVisibility(device.getGroupEnabled() == 1 ? View.VISIBLE : View.INVISIBLE);
        row.setOnClickListener(v -> openMember(device));
        return row;
    }

    private void openMember(Device device) {
        Fragment panel = new GroupMemberActivity();
        Bundle args = new Bundle();
        args.putInt("TYPE_OBJECT", 2);
        args.putParcelable("DEVICE_OBJECT", device);
        args.putString("URL", photoUrl(device));
        panel.setArguments(args);
        // The child manager ties the transaction to this fragment, so flGroupContent is looked up
        // in this fragment's own view.
        showFragment(getChildFragmentManager(), panel);
    }
}
