/*
 * Shows one saved camera group as a scrollable list of live video tiles, chosen by the "position"
 * extra the screen is started with. onCreate reads that index, loadVideoGroup fetches the group
 * from VideoGroupPrefs, and initViews fills the title, wires the buttons and hands the group's
 * channels to a VideoGridAdapter inside a RecyclerView. The group's view type picks a one-column
 * list or a two- or three-column grid. Pausing pauses the adapter's videos and sets wasPaused. The
 * next resume reloads the group from prefs and rebuilds the adapter, so edits made in the group
 * manager appear.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.cameras;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;
import com.renvatro.android.smartpanicsNG.domain.video.VideoView;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import base.BaseActivity;

import prefs.VideoGroupPrefs;

import adapters.VideoGridAdapter;

public final class VideoGroupActivity extends BaseActivity {
   public static final VideoGroupActivity.Companion Companion = new VideoGroupActivity.Companion((DefaultConstructorMarker)null);
   /**
    * Each of these six tables holds nine resource ids, one per video slot, listed in the same slot
    * order across tables; the static block at the end fills them.
    */
   private static final int[] videoFrameIds;
   private static final int[] surfaceStubIds;
   private static final int[] videoTextIds;
   private static final int[] progressIds;
   private static final int[] retryButtonIds;
   private static final int[] layoutIds;
   private VideoGroup videoGroup;
   private ArrayList<VideoView> videoViews;
   private TextView groupNameView;
   private ImageView closeButton;
   private Button configButton;
   private RecyclerView recyclerView;
   /**
    * Copied from the group's getViewType(); setupLayoutManager handles 1, 2 and 3.
    */
   private int viewType;
   private VideoGridAdapter adapter;
   /**
    * Index into VideoGroupPrefs.getVideoGroups(); -1 means no group was passed, and then onCreate
    * builds nothing.
    */
   private int position = -1;
   /**
    * Set by onPause and cleared at the end of onResume, so only a resume that follows a pause
    * rebuilds the list, not the first one after onCreate.
    */
   private boolean wasPaused;

   /**
    * Maps viewType to a layout manager: 1 gives a vertical list, 2 a grid of two columns and 3 a
    * grid of three. Any other value leaves the RecyclerView's current layout manager as it is,
    * which on the first call from initViews means none is set.
    */
   private final void setupLayoutManager() {
      RecyclerView list;
      switch (this.viewType) {
         case 1:
            list = this.recyclerView;
            // Intrinsics throws UninitializedPropertyAccessException here if initViews has not yet
            // assigned the list.
            if (list == null) {
               Intrinsics.throwUninitializedPropertyAccessException("rv");
            }

            // false keeps the items in top-to-bottom order instead of reversed.
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            break;
         case 2:
            list = this.recyclerView;
            if (list == null) {
               Intrinsics.throwUninitializedPropertyAccessException("rv");
            }

            // Two columns, so four channels fill two rows and five channels fill three rows, the
            // last with one tile.
            list.setLayoutManager(new GridLayoutManager(this, 2));
            break;
         case 3:
            list = this.recyclerView;
            if (list == null) {
               Intrinsics.throwUninitializedPropertyAccessException("rv");
            }

            list.setLayoutManager(new GridLayoutManager(this, 3));
      }

   }

   /**
    * Click targets for the lambdas in initViews; closing goes through onBackPressed, which
    * finishes the screen.
    */
   private static final void onCloseClicked(VideoGroupActivity activity, View view) {
      activity.onBackPressed();
   }

   private static final void onConfigClicked(VideoGroupActivity activity, View view) {
      activity.openGroupManager();
   }

   /**
    * position must index an existing entry in the prefs list. Each call replaces videoGroup with a
    * freshly fetched object, so later reads see whatever the prefs now hold.
    */
   private final void loadVideoGroup() {
      VideoGroup group = VideoGroupPrefs.getVideoGroups().get(this.position);
      Intrinsics.checkNotNullExpressionValue(group, "VideogroupSharedPreferen…etVideoGroups()[position]");
      this.videoGroup = group;
   }

   /**
    * newGroup is false and the current index is passed, so the manager screen works on this
    * existing group rather than creating one.
    */
   private final void openGroupManager() {
      Intent intent = new Intent(this, VideoGroupManagerActivity.class);
      intent.putExtra("com.renvatro.android.Security24.newGroup", false);
      intent.putExtra("com.renvatro.android.Security24.videoGroupPosition", this.position);
      this.startActivity(intent);
   }

   /**
    * loadVideoGroup must run first, because the group name, view type and channels are all read
    * from videoGroup here. setContentView must come before the findViewById calls or they find
    * nothing.
    */
   protected void initViews() {
      VideoGroup group;
      RecyclerView list;
      TextView nameView;
      this.setContentView(R.layout.video_group_activity);
      View view = this.findViewById(R.id.btnCloseView);
      Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btnCloseView)");
      this.closeButton = (ImageView)view;
      view = this.findViewById(R.id.btnConfiguration);
      Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btnConfiguration)");
      this.configButton = (Button)view;
      view = this.findViewById(R.id.rv_video_views);
      Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.rv_video_views)");
      this.recyclerView = (RecyclerView)view;
      nameView = this.findViewById(R.id.tvGroupName);
      Intrinsics.checkNotNullExpressionValue(nameView, "findViewById<TextView>(R.id.tvGroupName)");
      this.groupNameView = nameView;

      group = this.videoGroup;
      if (group == null) {
         Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
      }

      nameView.setText(group.getGroupName());
      ImageView closeView = this.closeButton;
      if (closeView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnClose");
      }

      closeView.setOnClickListener(it -> onCloseClicked(this, it));
      Button configView = this.configButton;
      if (configView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("btnConfig");
      }

      configView.setOnClickListener(it -> onConfigClicked(this, it));
      // This list is what onDestroy walks to stop cameras; it is created empty here.
      this.videoViews = new ArrayList<>();
      group = this.videoGroup;
      if (group == null) {
         Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
      }

      // The layout manager is set before the adapter is attached, so the first layout already uses
      // the right column count.
      this.viewType = group.getViewType();
      this.setupLayoutManager();
      group = this.videoGroup;
      if (group == null) {
         Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
      }

      ArrayList<VideoChannel> channels = group.getGroup();
      group = this.videoGroup;
      if (group == null) {
         Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
      }

      int type = group.getViewType();
      // The adapter gets both the channel list and the view type, so its tiles match the layout
      // chosen just above.
      this.adapter = new VideoGridAdapter(this, channels, type);
      list = this.recyclerView;
      if (list == null) {
         Intrinsics.throwUninitializedPropertyAccessException("rv");
      }

      list.setAdapter(this.adapter);
   }

   @Override
   public void onBackPressed() {
      // Finishes directly instead of using the default back handling.
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without the extra, position stays -1 and the block below is skipped, leaving an empty
      // screen with no content view set.
      if (this.getIntent().hasExtra("position")) {
         this.position = this.getIntent().getIntExtra("position", -1);
      }

      if (this.position != -1) {
         this.loadVideoGroup();
         this.initViews();
         // Runs after initViews, which is where the content view is set.
         this.setupBaseViews();
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      ArrayList<VideoView> views = this.videoViews;
      // Started without a position, the screen built no views and holds no cameras to stop.
      if (views == null) {
         return;
      }

      // Stops each VideoView's camera when the screen is destroyed.
      Iterator<VideoView> iterator = views.iterator();

      while(iterator.hasNext()) {
         VideoView videoView = iterator.next();
         videoView.stopCam();
      }

   }

   @Override
   protected void onPause() {
      // Pausing only goes through the adapter, and only when one is attached; the cast relies on
      // it being the VideoGridAdapter set in initViews or onResume.
      super.onPause();
      RecyclerView list = this.recyclerView;
      RecyclerView current = null;
      // Without a position extra the list was never set up, so there is nothing to pause.
      if (list != null && list.getAdapter() != null) {
         current = this.recyclerView;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rv");
         }

         RecyclerView.Adapter currentAdapter = current.getAdapter();
         Intrinsics.checkNotNull(currentAdapter);
         ((VideoGridAdapter)currentAdapter).pauseVideos();
      }

      // Set even when no adapter was paused, so the next onResume checks again whether there is a
      // list to rebuild.
      this.wasPaused = true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      // On a resume after a pause, the group is read again from prefs. The title, layout manager
      // and adapter are then rebuilt from it, picking up name, view type and channel changes made
      // elsewhere.
      if (this.wasPaused) {
         RecyclerView list = this.recyclerView;
         RecyclerView current = null;
         if (list != null && list.getAdapter() != null) {
            this.loadVideoGroup();
            TextView nameView = this.groupNameView;
            if (nameView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvGroupName");
            }

            VideoGroup group = this.videoGroup;
            if (group == null) {
               Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
            }

            nameView.setText(group.getGroupName());
            group = this.videoGroup;
            if (group == null) {
               Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
            }

            this.viewType = group.getViewType();
            this.setupLayoutManager();
            VideoGroup currentGroup = this.videoGroup;
            if (currentGroup == null) {
               Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
            }

            ArrayList<VideoChannel> channels = currentGroup.getGroup();
            currentGroup = this.videoGroup;
            if (currentGroup == null) {
               Intrinsics.throwUninitializedPropertyAccessException("videoGroup");
            }

            int type = currentGroup.getViewType();
            // A new adapter replaces the paused one instead of resuming it, so tiles restart from
            // the reloaded channel list.
            this.adapter = new VideoGridAdapter(this, channels, type);
            list = this.recyclerView;
            if (list == null) {
               Intrinsics.throwUninitializedPropertyAccessException("rv");
            } else {
               current = list;
            }

            current.setAdapter(this.adapter);
         }
      }

      // Cleared in every case, so a second onResume without an onPause in between does not reload.
      this.wasPaused = false;
   }

   static {
      // Nine entries per table, in slot order 1 to 9.
      videoFrameIds = new int[]{R.id.video_surface_frame1, R.id.video_surface_frame2, R.id.video_surface_frame3, R.id.video_surface_frame4, R.id.video_surface_frame5, R.id.video_surface_frame6, R.id.video_surface_frame7, R.id.video_surface_frame8, R.id.video_surface_frame9};
      surfaceStubIds = new int[]{R.id.surface_stub1, R.id.surface_stub2, R.id.surface_stub3, R.id.surface_stub4, R.id.surface_stub5, R.id.surface_stub6, R.id.surface_stub7, R.id.surface_stub8, R.id.surface_stub9};
      videoTextIds = new int[]{R.id.tvVid1, R.id.tvVid2, R.id.tvVid3, R.id.tvVid4, R.id.tvVid5, R.id.tvVid6, R.id.tvVid7, R.id.tvVid8, R.id.tvVid9};
      progressIds = new int[]{R.id.progress1, R.id.progress2, R.id.progress3, R.id.progress4, R.id.progress5, R.id.progress6, R.id.progress7, R.id.progress8, R.id.progress9};
      retryButtonIds = new int[]{R.id.btn_retry_1, R.id.btn_retry_2, R.id.btn_retry_3, R.id.btn_retry_4, R.id.btn_retry_5, R.id.btn_retry_6, R.id.btn_retry_7, R.id.btn_retry_8, R.id.btn_retry_9};
      layoutIds = new int[]{R.id.llView1, R.id.llView2, R.id.llView3, R.id.llView4, R.id.llView5, R.id.llView6, R.id.llView7, R.id.llView8, R.id.llView9};
   }

   /**
    * Has no members; its constructor ignores the marker argument and only exists so the static
    * Companion field can be created.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
