/*
 * Shows the repository's alarm items by name and, on a tap, passes the tapped item to the hosting
 * activity. The item list is read once per view creation. Names are added in the same order as the
 * items, so a row's position is also its index in items. The action is chosen by the first
 * non-empty field.
 */
package xe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The MY ALARMS tab: the account's entries, each a web page, a phone to call or an alert to
 * compose; a tap hands the entry to the hosting screen (AlarmActionListener).
 */
public class AlarmsFragment extends Fragment {

    /**
     * The hosting activity must implement this interface, because open checks getActivity()
     * against it and ignores taps otherwise.
     */
    public interface AlarmActionListener {
        void onAlarmUrlClick(AlarmItem item);

        void onAlarmCallClick(AlarmItem item);

        void onAlarmComposeClick(AlarmItem item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_alarms, container, false);
        ListView list = view.findViewById(R.id.lvMyAlarms);
        // This list is captured by the click lambda below and is not refreshed until the view is
        // created again.
        List<AlarmItem> items = RenvaTroApplication.getAlertRepository().getAlarmItems();
        List<String> names = new ArrayList<>();
        for (AlarmItem item : items) {
            names.add(item.getName());
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        // The empty view replaces the list whenever the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.tvNoAlarms));
        list.setOnItemClickListener((parent, row, position, id) -> open(items.get(position)));
        return view;
    }

    private void open(AlarmItem item) {
        // A host that does not implement the listener makes every tap do nothing.
        if (!(getActivity() instanceof AlarmActionListener)) {
            return;
        }
        AlarmActionListener listener = (AlarmActionListener) getActivity();
        // The order sets priority: an item with both a url and a phone opens the url, and an item
        // with all three fields empty is ignored.
        if (item.getUrl() != null && !item.getUrl().isEmpty()) {
            listener.onAlarmUrlClick(item);
        } else if (item.getPhone() != null && !item.getPhone().isEmpty()) {
            listener.onAlarmCallClick(item);
        } else if (item.getAlertCode() != null && !item.getAlertCode().isEmpty()) {
            listener.onAlarmComposeClick(item);
        }
    }
}
