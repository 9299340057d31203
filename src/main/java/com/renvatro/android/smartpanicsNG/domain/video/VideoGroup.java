/*
 * Pairs a group name and a layout code with its channel list. The constructor keeps the caller's
 * own list rather than a copy, so later changes to that list show up here too.
 */
package com.renvatro.android.smartpanicsNG.domain.video;

import java.util.ArrayList;

/** A named group of cameras and its layout: 1 list, 2 or 3 columns. */
public class VideoGroup {
    private String groupName;
    private int viewType;
    private ArrayList<VideoChannel> group = new ArrayList<>();

    public VideoGroup(String groupName, int viewType, ArrayList<VideoChannel> group) {
        this.groupName = groupName;
        this.viewType = viewType;
        this.group = group;
    }

    public String getGroupName() { return groupName; }
    public int getViewType() { return viewType; }
    public ArrayList<VideoChannel> getGroup() { return group; }
}
