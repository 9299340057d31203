/*
 * Builds the editor screen for one camera group. onCreate loads the non-header channels from
 * VideoGroupPrefs, appends any stored member of the edited group that is no longer among them, and
 * fills a multiple-choice list with their names in that order. The list index is the shared key
 * between channels, the checked rows and save(), so channels must not be reordered once the
 * adapter is set. save() rereads the stored groups, replaces the one at position or appends a new
 * one, writes them back and closes the screen.
 */
package com.renvatro.android.smartpanicsNG.features.videorecord;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import prefs.VideoGroupPrefs;

/**
 * Makes a new camera group, or edits the stored one at the given position: its name, its layout
 * (list, 2 or 3 columns) and which of the known cameras it shows.
 */
public class VideoGroupManagerActivity extends BaseActivity {

    private static final String EXTRA_NEW_GROUP = "com.renvatro.android.Security24.newGroup";
    private static final String EXTRA_POSITION = "com.renvatro.android.Security24.videoGroupPosition";
    /**
     * Radio button ids in layout order; the index plus one is the stored view type, so the list is
     * 1, two columns 2 and three columns 3.
     */
    private static final int[] VIEW_TYPES = {R.id.rbViewList, R.id.rbViewGrid2, R.id.rbViewGrid3};

    private final List<VideoChannel> channels = new ArrayList<>();
    private EditText nameView;
    private RadioGroup viewTypeGroup;
    private ListView channelList;
    /**
     * Stays -1 for a new group, so save() appends instead of replacing.
     */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_group_manager_activity);
        nameView = findViewById(R.id.etGroupName);
        viewTypeGroup = findViewById(R.id.rgViewType);
        channelList = findViewById(R.id.lvChannels);
        findViewById(R.id.btnCloseView).setOnClickListener(v -> finish());
        findViewById(R.id.btnSaveGroup).setOnClickListener(v -> save());

        for (VideoChannel channel : VideoGroupPrefs.getChannels()) {
            if (!channel.isHeader()) {
                channels.add(channel);
            }
        }
        List<VideoGroup> groups = VideoGroupPrefs.getVideoGroups();
        int requested = getIntent().getIntExtra(EXTRA_POSITION, -1);
        VideoGroup group = null;
        // Editing needs the new-group extra to be explicitly false and a position inside the
        // stored list; a missing extra, or position 5 with only 3 groups, falls back to a new
        // group.
        if (!getIntent().getBooleanExtra(EXTRA_NEW_GROUP, true) && requested >= 0 && requested < groups.size()) {
            position = requested;
            group = groups.get(position);
            // Members that are no longer among the known channels are still listed, at the end, so
            // saving keeps them if they stay checked.
            for (VideoChannel member : group.getGroup()) {
                if (indexOf(member) < 0) {
                    channels.add(member);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (VideoChannel channel : channels) {
            names.add(channel.getName());
        }
        channelList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Defaults to the list layout; an edited group overrides it below.
        viewTypeGroup.check(VIEW_TYPES[0]);
        if (group != null) {
            nameView.setText(group.getGroupName());
            // The stored view type is clamped to 1..3 before indexing: a stored 0 shows the list,
            // and a stored 5 shows three columns.
            viewTypeGroup.check(VIEW_TYPES[Math.max(0, Math.min(2, group.getViewType() - 1))]);
            for (VideoChannel member : group.getGroup()) {
                // Every member was matched or appended above, so indexOf finds a row here.
                channelList.setItemChecked(indexOf(member), true);
            }
        }
        findViewById(R.id.labelNoChannels).setVisibility(channels.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private int indexOf(VideoChannel channel) {
        for (int i = 0; i < channels.size(); i++) {
            // Ids are compared through String.valueOf, so two null ids match each other, and equal
            // ids of any type match by their text.
            if (String.valueOf(channels.get(i).getId()).equals(String.valueOf(channel.getId()))) {
                return i;
            }
        }
        return -1;
    }

    private void save() {
        String name = nameView.getText().toString().trim();
        ArrayList<VideoChannel> selected = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++) {
            if (channelList.isItemChecked(i)) {
                selected.add(channels.get(i));
            }
        }
        // When both are missing, the empty name is reported rather than the missing cameras;
        // nothing is stored in either case.
        if (name.isEmpty() || selected.isEmpty()) {
            Toast.makeText(this, name.isEmpty() ? R.string.video_group_name_required : R.string.video_group_no_cameras, Toast.LENGTH_SHORT).show();
            return;
        }
        int viewType = 1;
        // If no button is checked, viewType stays 1.
        for (int i = 0; i < VIEW_TYPES.length; i++) {
            if (viewTypeGroup.getCheckedRadioButtonId() == VIEW_TYPES[i]) {
                viewType = i + 1;
            }
        }
        // The groups are reread here rather than kept from onCreate, so the bounds check uses the
        // current stored list; a position that now lies past its end appends instead.
        List<VideoGroup> groups = VideoGroupPrefs.getVideoGroups();
        VideoGroup group = new VideoGroup(name, viewType, selected);
        if (position >= 0 && position < groups.size()) {
            groups.set(position, group);
        } else {
            groups.add(group);
        }
        VideoGroupPrefs.setVideoGroups(groups);
        finish();
    }
}
