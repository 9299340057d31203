/*
 * Stores two lists as JSON strings in one private preferences file and reads them back through one
 * generic helper. Each setter overwrites its whole list; there is no per-item update. The channel
 * list's key is the channel type's KEY_LIST constant; the group list's key is GROUPS.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;

import java.util.ArrayList;
import java.util.List;

import json.JsonParser;

/**
 * The camera groups the user put together and the camera list last loaded from the server, kept as
 * JSON in the preferences file "VIDEO_GROUPS".
 */
public class VideoGroupPrefs {

    private static final String GROUPS = "GROUPS";

    private static SharedPreferences prefs() {
        return RenvaTroApplication.getInstance().getSharedPreferences("VIDEO_GROUPS", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", giving an empty list, and a null parse result also becomes a
     * new empty list, so callers never get null. The TypeToken carries the element type that
     * erasure would lose, so the parser can build real VideoGroup or VideoChannel objects.
     */
    private static <T> List<T> read(String key, TypeToken<List<T>> type) {
        List<T> list = new JsonParser().fromJson(prefs().getString(key, "[]"), type.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static List<VideoGroup> getVideoGroups() {
        // The empty anonymous subclass is what captures List<VideoGroup> for the token.
        return read(GROUPS, new TypeToken<List<VideoGroup>>() { });
    }

    public static void setVideoGroups(List<VideoGroup> groups) {
        // The whole list is serialised and replaces the previous value.
        prefs().edit().putString(GROUPS, new JsonParser().toJson(groups)).apply();
    }

    public static List<VideoChannel> getChannels() {
        return read(VideoChannel.KEY_LIST, new TypeToken<List<VideoChannel>>() { });
    }

    public static void setChannels(List<VideoChannel> channels) {
        prefs().edit().putString(VideoChannel.KEY_LIST, new JsonParser().toJson(channels)).apply();
    }
}
