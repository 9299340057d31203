/*
 * Shows a map and a list of nearby reported events, together with the devices of the user's
 * account or group. From there the user can open an event, like it or report it, and share a
 * screenshot. Loading is one chain of callbacks: informed-event records, then nearby events, then
 * the map, then the account's devices, then one Picasso load per user marker and then one per
 * event marker. Each load starts the next one. The fields events, users, currentUserIndex,
 * myIndex, boundsBuilder and selectedEvent are shared across these callbacks, so their order
 * matters. Likes and reports go to the same eventosinformados endpoint: POST for new records, PUT
 * for changes.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import com.google.gson.Gson;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import audio.AudioPlayerFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import ui.ApiCallback;

import app.media.MediaCarouselAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventsResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.LikeRecord;
import com.renvatro.android.smartpanicsNG.domain.awcc.LikesResponse;
import com.renvatro.android.smartpanicsNG.domain.UserDevice;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.android.gms.maps.model.MarkerOptions;

import executors.ExecutorProvider;

import http.HttpPostRequest;
import http.HttpPutRequest;
import rest.ResponseCallback;
import rest.RestRequest;

import ah.BitmapScaler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import loader.MediaLoader;

import markers.MarkerBitmapFactory;

import me.relex.circleindicator.CircleIndicator3;

import media.MediaItem;

import network.HttpClientFactory;
import network.RequestMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schedulers.IoScheduler;

import session.Session;

import app.device.CircleTransform;
import app.device.DeviceUtils;
import app.device.NetworkUtils;
import app.device.UrlParams;

/**
 * Acts as its own map-ready callback, through getMapAsync in loadNearbyEvents, and as its own
 * marker-click listener, registered in onMapReady. The LocationListener methods are empty; the own
 * position comes from the single getLastLocation call in onCreateView.
 */
public class EnvironmentFragment extends Fragment implements OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener {

    /**
     * Own position from the last known location. Both values stay 0.0 until updateMyLocation
     * receives a non-null Location, and loadUsers copies them into the own device's UserDevice.
     */
    private double myLongitude, myLatitude;

    /**
     * events is the list that is shown and reordered. allEvents holds the same EventRecord objects
     * and is sorted alongside it, so reorderEvents can restore the plain order after moving own
     * events to the front. Both lists are filled only in loadNearbyEvents.
     */
    private ArrayList<EventRecord> events = new ArrayList<>();
    private ArrayList<EventRecord> allEvents = new ArrayList<>();
    private ArrayList<UserDevice> users = new ArrayList<>();
    private GoogleMap map = null;
    /**
     * Index in users of this device, found by IMEI in sortByDistance. Every distance and the
     * my-position button read users.get(myIndex), so users must hold at least one device before
     * any of them run.
     */
    private int myIndex = 0;

    /**
     * Set by onMediaLoaded for the event shown in the detail card; onCloseDetail checks them to
     * tear down the audio player and hide the carousel.
     */
    private ArrayList<String> photoPaths, audioPaths;

    private FrameLayout audioContainer;
    private MediaCarouselAdapter carouselAdapter;

    private CardView showGroupButton, filterListCard, reportCard, reportEventCard, reportButtonCard, carouselCard, shareCard, acceptCard;
    private CardView groupListCard, infoCard, eventsCard;
    private CardView listEventsButtonCard, mapCard, listEventsCard;
    private CardView detailEventCard, alarmBackgroundCard, myPosCard, likeCard;

    private LinearLayout reportEventLayout, reportInfoLayout, reportOptionsLayout, inappropriateLayout;
    private ImageView closeImage, closeDetailImage;
    private ImageView eventImage, adminImage;
    private ImageView likeImage, filterImage, showGroupImage, closeListImage, closeFilterImage, closeInfoImage;
    private TextView nameText, dateText, distanceText, countLikeText, eventCreatedText;
    private TextView phoneText, showGroupText, loadingText;

    private com.google.android.gms.location.FusedLocationProviderClient locationProvider;
    private RecyclerView eventListView;
    private RecyclerView usersView;
    /**
     * Cursor shared by two marker chains. imageTarget uses it as an index into users in group
     * mode, and markerTarget then uses it as an index into events. imageTarget resets it to 0
     * after the last user so the event chain starts at the first event.
     */
    private int currentUserIndex = 0;
    private LatLng selectedLatLng;
    private ViewPager2 carouselPager;
    private CircleIndicator3 carouselIndicator;

    /**
     * Gathers every marker position for the camera fit. It is replaced in onMapReady and
     * onGroupToggle so the bounds cover only the current set of markers.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    private RelativeLayout loadingLayout;
    private MarkerOptions lastMarker;
    private AppCompatRadioButton inappropriateRadio, offensiveRadio, engagingRadio, distanceRadio, newestRadio, oldestRadio;
    private AppCompatCheckBox myGroupCheckBox;
    /**
     * detailFromMap records whether the detail card was opened from the map. sortedByMine is true
     * while own-account events sit at the front of events.
     */
    private Boolean groupMode = false, visibleToUser = false, detailFromMap = false, sortedByMine = false;
    private EventRecord selectedEvent;
    private LikesResponse likesResponse;

    /**
     * Server id of the current user's like record for selectedEvent, parsed from getIdLike().
     * putLike appends it to its URL, and a successful like POST replaces it with the id the server
     * returns.
     */
    private int selectedLikeId = 0;

    private MediaLoader mediaLoader;
    private Picasso imageLoader;
    private TextView alarmText, eventDateText, eventDistanceText, observationsText;
    private ImageView alarmIcon;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.environment_fragment, container, false);

        Log.d("iteractionEvent", "onCreate");

        locationProvider = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(requireActivity());

        // Without fine or coarse location permission no view is returned, so no views are bound
        // and nothing loads.
        if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // Recupera la ubicación actual de forma asíncrona
        locationProvider.getLastLocation().addOnSuccessListener(requireActivity(), location -> {
            updateMyLocation(location);
        });

        bindViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the Picasso instance built by imageLoader() is shut down here; onMarkerClick loads
        // profile photos through Picasso.with instead.
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
    }

    private void bindViews(View view) {
        showGroupButton = view.findViewById(R.id.cvShowGroup);
        groupListCard = view.findViewById(R.id.cvGroupList);
        infoCard = view.findViewById(R.id.cvInfo);
        eventsCard = view.findViewById(R.id.cvEvents);
        listEventsButtonCard = view.findViewById(R.id.cvBtnListEvents);
        mapCard = view.findViewById(R.id.cvMap);
        listEventsCard = view.findViewById(R.id.cvListEvents);
        detailEventCard = view.findViewById(R.id.cvDetailEvent);
        alarmBackgroundCard = view.findViewById(R.id.cvBackgroundIconAlarm);
        myPosCard = view.findViewById(R.id.cvMyPos);
        reportCard = view.findViewById(R.id.cvReport);
        carouselCard = view.findViewById(R.id.cvCarrusel);
        filterListCard = view.findViewById(R.id.cvFilterListEvents);
        likeCard = view.findViewById(R.id.cvLike);
        reportEventCard = view.findViewById(R.id.cvReportEvent);
        reportButtonCard = view.findViewById(R.id.btnReport);
        shareCard = view.findViewById(R.id.cvShare);
        acceptCard = view.findViewById(R.id.cvBtnAccept);

        // ImageView
        closeImage = view.findViewById(R.id.ivCerrar);
        closeDetailImage = view.findViewById(R.id.ivCerrarDetailItem);
        alarmIcon = view.findViewById(R.id.ivIconAlarm);
        eventImage = view.findViewById(R.id.ivImage);
        adminImage = view.findViewById(R.id.ivAdmin);
        showGroupImage = view.findViewById(R.id.ivShowGroup);
        filterImage = view.findViewById(R.id.ivFilter);
        likeImage = view.findViewById(R.id.ivLike);
        closeInfoImage = view.findViewById(R.id.ivCerrarInfo);

        // TextView
        showGroupText = view.findViewById(R.id.tvShowGroup);
        nameText = view.findViewById(R.id.tvNombre);
        phoneText = view.findViewById(R.id.tvPhone);
        dateText = view.findViewById(R.id.tvFecha);
        distanceText = view.findViewById(R.id.tvDistance);
        alarmText = view.findViewById(R.id.tvAlarm);
        eventDateText = view.findViewById(R.id.tvDate);
        eventDistanceText = view.findViewById(R.id.tvDistanceEvent);
        observationsText = view.findViewById(R.id.tvObservaciones);
        countLikeText = view.findViewById(R.id.tvCountLike);
        eventCreatedText = view.findViewById(R.id.tvEventCreated);
        loadingText = view.findViewById(R.id.view_loading_text_txt);

        // RelativeLayout
        loadingLayout = view.findViewById(R.id.view_loading_text);

        // ImageView
        closeFilterImage = view.findViewById(R.id.btnCerrarFilterListEvent);
        closeListImage = view.findViewById(R.id.btnCerrarListEvent);

        // FrameLayout
        audioContainer = view.findViewById(R.id.flContainerAudio);

        // RecyclerView
        eventListView = view.findViewById(R.id.rvEventList);
        usersView = view.findViewById(R.id.rvUsersEnvironment);

        // ViewPager2
        carouselPager = view.findViewById(R.id.vpCarrusel);

        // CircleIndicator3
        carouselIndicator = view.findViewById(R.id.indicator);

        // LinearLayout
        reportEventLayout = view.findViewById(R.id.llReportEvent);
        reportInfoLayout = view.findViewById(R.id.llReportInfo);
        reportOptionsLayout = view.findViewById(R.id.llReportOptions);
        inappropriateLayout = view.findViewById(R.id.llInfoContentInappropriate);

        // RadioButton
        inappropriateRadio = view.findViewById(R.id.rbContenidoInapropiado);
        offensiveRadio = view.findViewById(R.id.rbInfoOfensiva);
        engagingRadio = view.findViewById(R.id.rbContenidoEnga);
        distanceRadio = view.findViewById(R.id.rbDistancia);
        newestRadio = view.findViewById(R.id.rbNuevo);
        oldestRadio = view.findViewById(R.id.rbAntiguo);

        // CheckBox
        myGroupCheckBox = view.findViewById(R.id.cbMyGroup);

        // The group button is made visible only when the user type is not 1 and both the groups
        // and group-view settings equal 1; otherwise it keeps the visibility set in the layout.
        if (Session.getUserType() != 1 && RenvaTroApplication.getConfig().getGroupsEnabled() == 1 && RenvaTroApplication.getConfig().getGroupViewEnabled() == 1) {
            showGroupButton.setVisibility(View.VISIBLE);
        }

        setupClickListeners();

        // Starts the load chain. It runs after every view is bound because its callbacks write
        // into those views.
        loadInformedEvents();
    }

    private void setupClickListeners() {
        // Views
        showGroupButton.setOnClickListener(this::onGroupToggle);
        closeImage.setOnClickListener(this::onCloseInfo);
        listEventsButtonCard.setOnClickListener(this::showListEvents);
        closeListImage.setOnClickListener(this::showMap);
        closeDetailImage.setOnClickListener(this::onCloseDetail);
        myPosCard.setOnClickListener(this::onMyPosClick);
        reportCard.setOnClickListener(this::onReportClick);
        reportEventLayout.setOnClickListener(this::onReportEventClick);
        reportButtonCard.setOnClickListener(this::onReportSubmit);
        shareCard.setOnClickListener(this::shareScreenshot);
        acceptCard.setOnClickListener(this::hideFilterList);
        inappropriateLayout.setOnClickListener(this::showReportInfo);
        closeInfoImage.setOnClickListener(this::showReportOptions);
        eventsCard.setOnClickListener(EnvironmentFragment::goHome);
        filterImage.setOnClickListener(this::showFilterList);
        closeFilterImage.setOnClickListener(this::hideFilterList);
        likeCard.setOnClickListener(this::onLikeClick);

        // RadioButton
        inappropriateRadio.setOnCheckedChangeListener(this::onInappropriateCheck);
        offensiveRadio.setOnCheckedChangeListener(this::onOffensiveCheck);
        engagingRadio.setOnCheckedChangeListener(this::onEngagingCheck);
        distanceRadio.setOnCheckedChangeListener(this::onSortByDistanceChecked);
        newestRadio.setOnCheckedChangeListener(this::onSortByDateDescChecked);
        oldestRadio.setOnCheckedChangeListener(this::onSortByDateAscChecked);

        // CheckBox
        myGroupCheckBox.setOnCheckedChangeListener(this::onMineOnlyChecked);
    }

    private static void goHome(View v) {
        HomeActivity.showHomeTab();
    }

    private void onCloseInfo(View v) {
        infoCard.setVisibility(View.GONE);
        // In group mode the user strip hides while an info card is open, so closing the card
        // brings the strip back.
        if (groupMode) {
            groupListCard.setVisibility(View.VISIBLE);
        }
    }

    private void onGroupToggle(View v) {
        showLoading();
        // Clears every marker and restarts the marker chains from scratch. The cursor goes back to
        // 0 and a fresh bounds builder is created, so old positions don't widen the new camera
        // fit.
        map.clear();
        currentUserIndex = 0;
        boundsBuilder = new LatLngBounds.Builder();
        groupMode = !groupMode;
        infoCard.setVisibility(View.GONE);

        // Group mode shows a white icon and text on a black card; normal mode shows the reverse.
        @ColorInt int iconColor = (groupMode) ? androidx.core.content.ContextCompat.getColor(requireContext(), R.color.white) : androidx.core.content.ContextCompat.getColor(requireContext(), R.color.black);

        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        showGroupImage.setColorFilter(porterDuffColorFilter);
        showGroupText.setTextColor(iconColor);
        showGroupButton.setCardBackgroundColor(groupMode ? requireContext().getColor(R.color.black) : requireContext().getColor(R.color.white));

        // Group mode draws a marker for every user, starting with users.get(0). Leaving group mode
        // goes through sortByDistance, which draws only the own marker. Both paths then reach the
        // event chain through fitMapBounds.
        if (groupMode) {
            loadUserImage(buildUserImageUrl(users.get(currentUserIndex)));
        } else {
            groupListCard.setVisibility(View.GONE);
            sortByDistance();
        }
    }

    private void showListEvents(View v) {
        mapCard.setVisibility(View.GONE);
        listEventsCard.setVisibility(View.VISIBLE);
    }

    private void showMap(View v) {
        listEventsCard.setVisibility(View.GONE);
        mapCard.setVisibility(View.VISIBLE);
    }

    /**
     * Closing goes back to whichever view opened the detail: the map if detailFromMap is set,
     * otherwise the list.
     */
    private void onCloseDetail(View v) {
        detailEventCard.setVisibility(View.GONE);
        if (detailFromMap) {
            mapCard.setVisibility(View.VISIBLE);
            detailFromMap = false;
        } else {
            listEventsCard.setVisibility(View.VISIBLE);
        }
        observationsText.setVisibility(View.VISIBLE);

        // Removes the audio player fragment that onMediaLoaded placed in flContainerAudio, so the
        // next event starts with an empty container.
        if (audioPaths != null && !audioPaths.isEmpty()) {
            audioContainer.setVisibility(View.GONE);
            androidx.fragment.app.FragmentManager manager = getFragmentManager();
            Fragment prevFragment = manager.findFragmentById(R.id.flContainerAudio);
            if (prevFragment != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(prevFragment);
                transaction.commit();
            }
            audioContainer.removeAllViews();
        }
        if (photoPaths != null && !photoPaths.isEmpty()) {
            carouselCard.setVisibility(View.GONE);
        }

        // The like icon and count are reset here because showEventDetail changes them only when
        // the event has likes or the user liked it.
        likeImage.setImageResource(R.drawable.icon_event_me_sirve);
        countLikeText.setVisibility(View.GONE);
    }

    private void onMyPosClick(View v) {
        // Centres on the own device at zoom 15, using the coordinates stored in users rather than
        // a fresh location.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(users.get(myIndex).getLatitud(), users.get(myIndex).getLongitud()), 15));
    }

    private void onReportClick(View v) {
        reportEventCard.setVisibility(View.VISIBLE);
    }

    private void onReportEventClick(View v) {
        // The report button is disabled from onReportSubmit until the POST response arrives, and
        // during that time this menu item does nothing. Each opening starts with the first reason
        // selected.
        if (reportButtonCard.isEnabled()) {
            reportEventCard.setVisibility(View.GONE);
            reportOptionsLayout.setVisibility(View.VISIBLE);
            reportInfoLayout.setVisibility(View.GONE);
            inappropriateRadio.setChecked(true);
            offensiveRadio.setChecked(false);
            engagingRadio.setChecked(false);
        }
    }

    private void onReportSubmit(View v) {
        // Disabled first to stop a second submission; the response handler in postInformedEvent
        // enables it again.
        reportButtonCard.setEnabled(false);
        reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
        // Reason codes sent as evi_iCheckType: 1 for inappropriateRadio, 2 for offensiveRadio, 3
        // for engagingRadio. The like path uses 0 and -1 in the same field.
        String checkType = "";
        if (inappropriateRadio.isChecked()) {
            checkType = "1";
        } else if (offensiveRadio.isChecked()) {
            checkType = "2";
        } else if (engagingRadio.isChecked()) {
            checkType = "3";
        }
        postInformedEvent(checkType);
    }

    private void onLikeClick(View v) {
        for (int i = 0; i < events.size(); i++) {
            // Looks up the selected event in events by record id, so the request and later updates
            // act on the listed object.
            if (events.get(i).getRecIid().equals(selectedEvent.getRecIid())) {

                // An idLike of "0" means the user has no like record for this event yet, so one is
                // created by POST with type 0; otherwise the existing record is updated by PUT.
                // For example, a liked event sends check 0 and type -1, and an unliked one sends
                // check 1 and type 0.
                if (!events.get(i).getIdLike().equals("0")) {
                    String likeValue = events.get(i).isStatusLike() ? "0" : "1";
                    String checkType = events.get(i).isStatusLike() ? "-1" : "0";
                    putLike(likeValue, checkType);
                } else {
                    postInformedEvent("0");
                }

                // The list is rebuilt right away, before the request answers; the like count and
                // icon change later, in the response callbacks.
                showEventList();
                break;
            }
        }
    }

    private void shareScreenshot(View view) {
        // Captures the window, saves it to a file, then hands it to a share chooser. A failure in
        // either of the first two steps is only logged.
        Bitmap bitmap = captureScreen();
        if (bitmap != null) {
            File imageFile = saveScreenshot(bitmap);
            if (imageFile != null) {
                shareFile(imageFile);
            } else {
                Log.i("iteractionEvent", "Error al guardar la captura de pantalla");
            }
        } else {
            Log.i("iteractionEvent", "Error al capturar la pantalla");
        }
    }

    private void onInappropriateCheck(CompoundButton buttonView, boolean isChecked) {
        // Any checked reason enables the report button, and it is disabled only when none of the
        // three is checked. The two handlers below follow the same rule.
        if (isChecked) {
            reportButtonCard.setEnabled(true);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else if (!offensiveRadio.isChecked() && !engagingRadio.isChecked()) {
            reportButtonCard.setEnabled(false);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
        }
    }

    private void onOffensiveCheck(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButtonCard.setEnabled(true);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else if (!inappropriateRadio.isChecked() && !engagingRadio.isChecked()) {
            reportButtonCard.setEnabled(false);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
        }
    }

    private void onEngagingCheck(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            reportButtonCard.setEnabled(true);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
        } else if (!inappropriateRadio.isChecked() && !offensiveRadio.isChecked()) {
            reportButtonCard.setEnabled(false);
            reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
        }
    }

    private void onSortByDistanceChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Both lists are sorted so that allEvents keeps the new order for reorderEvents.
            // Distances were set by sortByDistance on the shared objects, so allEvents sees them
            // too.
            Collections.sort(allEvents, (e1, e2) -> e1.getDistance().compareTo(e2.getDistance()));
            Collections.sort(events, (e1, e2) -> e1.getDistance().compareTo(e2.getDistance()));
            // If own events were at the front, the flag is cleared first. reorderEvents then moves
            // them to the front again under the new order and sets the flag back to true.
            if (sortedByMine) {
                sortedByMine = !sortedByMine;
                reorderEvents();
            } else {
                showEventList();
            }
        }
    }

    private void onSortByDateDescChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Newest first, by comparing getRecFechaHora strings, so the order is the text order
            // of those values.
            Collections.sort(allEvents, (e1, e2) -> e2.getRecFechaHora().compareTo(e1.getRecFechaHora()));
            Collections.sort(events, (e1, e2) -> e2.getRecFechaHora().compareTo(e1.getRecFechaHora()));
            if (sortedByMine) {
                sortedByMine = !sortedByMine;
                reorderEvents();
            } else {
                showEventList();
            }
        }
    }

    private void onSortByDateAscChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Oldest first: the same string comparison with the operands reversed.
            Collections.sort(allEvents, (e1, e2) -> e1.getRecFechaHora().compareTo(e2.getRecFechaHora()));
            Collections.sort(events, (e1, e2) -> e1.getRecFechaHora().compareTo(e2.getRecFechaHora()));
            if (sortedByMine) {
                sortedByMine = !sortedByMine;
                reorderEvents();
            } else {
                showEventList();
            }
        }
    }

    private void onMineOnlyChecked(CompoundButton buttonView, boolean isChecked) {
        // The checkbox state itself is not read; each change flips between own-events-first and
        // the plain order kept in allEvents.
        reorderEvents();
    }

    private void showReportInfo(View v) {
        reportOptionsLayout.setVisibility(View.GONE);
        reportInfoLayout.setVisibility(View.VISIBLE);
    }

    private void showReportOptions(View v) {
        reportInfoLayout.setVisibility(View.GONE);
        reportOptionsLayout.setVisibility(View.VISIBLE);
    }

    private void showFilterList(View v) {
        filterListCard.setVisibility(View.VISIBLE);
    }

    private void hideFilterList(View v) {
        filterListCard.setVisibility(View.GONE);
    }

    private void onEventSelected(int position) {
        // position indexes events, the list handed to EventListAdapter, so it matches the row
        // shown. getIdLike must hold a plain integer string such as "0" or "12".
        selectedEvent = events.get(position);
        selectedLikeId = Integer.parseInt(selectedEvent.getIdLike());
        showEventDetail(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // fitMapBounds shows the no-info toast only while visibleToUser is true.
        visibleToUser = isVisibleToUser;
    }

    /**
     * These LocationListener callbacks are empty; the fragment's position changes only through
     * updateMyLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void loadNearbyEvents() {

        String token = RenvaTroApplication.getConfig().getToken();
        String imei = DeviceUtils.getImei(RenvaTroApplication.getAppContext());
        String port = String.valueOf(RenvaTroApplication.getServer().getPort());
        // The device IMEI selects the events around this device, and the config token
        // authenticates the request.
        String environmentURL = RenvaTroApplication.getServer().getHost() + ":" + port + "/rest/search/getEventosMiEntorno?imei=" + imei;
        Log.i("iteractionEvent", "Alarmas - " + environmentURL);
        new RestRequest(environmentURL, token, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (success) {
                    try {
                        EventsResponse eventsResponse = new Gson().fromJson(response, EventsResponse.class);
                        // Each row first gets its like count and the user's like state from
                        // likesResponse. It is then added to both lists as the same object.
                        for (int i = 0; i < eventsResponse.getRows().size(); i++) {
                            // Skipped when there are no like records, which leaves the event's
                            // like fields at their parsed values.
                            if (likesResponse.getRows().size() > 0) {
                                updateLikeStatus(eventsResponse.getRows().get(i));
                            }
                            events.add(eventsResponse.getRows().get(i));
                            allEvents.add(eventsResponse.getRows().get(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Once we're done loading events, show the map on the screen.
                try {
                    ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(EnvironmentFragment.this::onMapReady);
                } catch (Exception ignored) {
                }
            }
        }).execute();
    }

    /**
     * Counts the like records (check 1, type 0) for this event and picks out the current user's
     * own record. Example: event "42" has (user 5, check 1, type 0) and (current user 8, check 0,
     * type -1, id "12.0"). The count is 1, idLike becomes "12", and statusLike keeps its value.
     * Report records (types 1 to 3) are neither counted nor taken as the user's record.
     */
    private void updateLikeStatus(EventRecord event) {
        int countLikes = 0;
        for (LikeRecord likeRecord : likesResponse.getRows()) {
            if (likeRecord.getiRecId() == Integer.parseInt(event.getRecIid())) {
                if (likeRecord.getiCheck() == 1 && likeRecord.getiCheckType() == 0) {
                    countLikes += 1;
                }
                if (likeRecord.getiUsuario() == Integer.parseInt(RenvaTroApplication.userId) && likeRecord.getiCheckType() < 1) {
                    // Ids arrive as decimal strings such as "12.0"; removing ".0" gives a value
                    // that Integer.parseInt accepts later.
                    event.setIdLike(likeRecord.getId().replace(".0", ""));
                    Log.i("iteractionEvent", "El evento tiene ID");
                    if (likeRecord.getiCheck() == 1 && likeRecord.getiCheckType() == 0) {
                        event.setStatusLike(true);
                        Log.i("iteractionEvent", "El evento tiene status TRUE");
                    }
                }
            }
        }
        event.setCountLike(String.valueOf(countLikes));
    }

    public void onMediaLoaded(List<MediaItem> mediaItems) {
        photoPaths = new ArrayList<>();
        audioPaths = new ArrayList<>();
        for (MediaItem mediaItem : mediaItems) {
            // JPG and MP4 both go to the carousel and MP3 to the audio player; any other type is
            // dropped.
            switch (mediaItem.getType()) {
                case "JPG":
                case "MP4":
                    photoPaths.add(mediaItem.getUrl());
                    break;
                case "MP3":
                    audioPaths.add(mediaItem.getUrl());
                    break;
            }
        }

        if (photoPaths.size() != 0) {
            carouselAdapter = new MediaCarouselAdapter(requireContext(), photoPaths);
            carouselPager.setAdapter(carouselAdapter);
            carouselIndicator.setViewPager(carouselPager);
            carouselCard.setVisibility(View.VISIBLE);
        }
        if (audioPaths.size() != 0) {
            // The player fragment replaces any earlier one in flContainerAudio; onCloseDetail
            // removes it again.
            AudioPlayerFragment audioPlayerFragment = AudioPlayerFragment.newInstance(audioPaths);
            getParentFragmentManager().beginTransaction().replace(R.id.flContainerAudio, audioPlayerFragment).commit();
            audioContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void showEventList() {
        // Builds a new adapter on each call and passes it the own position so rows can show
        // distances; users must already contain the own device.
        EventListAdapter adapter = new EventListAdapter(RenvaTroApplication.getAppContext(), events, users.get(myIndex).getLatitud(), users.get(myIndex).getLongitud(), this::onEventSelected);
        eventListView.setAdapter(adapter);
    }

    private void sortByDistance() {
        // Finding the own device also starts the marker chain. Its profile image loads into
        // imageTarget, which adds the own marker and then moves on to the event markers. If no
        // user matches, myIndex keeps its previous value and no image load starts here.
        for (int i = 0; i < users.size(); i++) {
            if (RenvaTroApplication.getDevice().getImei().equals(users.get(i).getImei())) {
                myIndex = i;
                loadUserImage(buildUserImageUrl(users.get(i)));
                break;
            }
        }
        for (int j = 0; j < events.size(); j++) {
            // Distance in kilometres: computeDistanceBetween returns metres, so 2500 m is stored
            // as 2.5. Event coordinates are parsed from their string fields.
            double distance = SphericalUtil.computeDistanceBetween(new LatLng(users.get(myIndex).getLatitud(), users.get(myIndex).getLongitud()), new LatLng(Double.parseDouble(events.get(j).getGpsLatitud()), Double.parseDouble(events.get(j).getGpsLongitud()))) / 1000;
            events.get(j).setDistance(distance);
        }
        // Only events is sorted here; allEvents keeps its load order until a sort option is
        // chosen.
        Collections.sort(events, (e1, e2) -> e1.getDistance().compareTo(e2.getDistance()));
        showEventList();
    }

    private void reorderEvents() {
        // While own events are at the front, this call restores events from allEvents, undoing the
        // mine-first order.
        if (sortedByMine) {
            events.clear();
            events.addAll(allEvents);
        } else {
            List<EventRecord> filteredEvents = new ArrayList<>();
            // Own events are taken out in place; i-- keeps the index on the element that slid into
            // the removed slot.
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).getCueIId().equals(String.valueOf(RenvaTroApplication.session().getUser().getAccountId()))) {
                    filteredEvents.add(events.get(i));
                    events.remove(i);
                    i--;
                }
            }
            // Add the events from filteredEvents to the beginning of events.
            for (int i = filteredEvents.size() - 1; i >= 0; i--) {
                events.add(0, filteredEvents.get(i));
            }
        }
        sortedByMine = !sortedByMine;
        showEventList();
    }

    private void updateMyLocation(Location location) {
        // A null Location, meaning none is known yet, leaves the previous values, which start at
        // 0.0.
        if (location != null) {
            myLongitude = location.getLongitude();
            myLatitude = location.getLatitude();
        }
    }

    /** One Picasso instance serves every marker image; it is shut down in onDestroy. */
    private Picasso imageLoader() {
        if (imageLoader == null) {
            Picasso.Builder builder = new Picasso.Builder(requireContext());
            // Downloads go through the shared OkHttp client from HttpClientFactory.
            builder.downloader(new com.jakewharton.picasso.OkHttp3Downloader(HttpClientFactory.getClient()));
            imageLoader = builder.build();
        }
        return imageLoader;
    }

    public void loadUserImage(String imageUrl) {
        // Nothing loads when getContext() returns null, so any running marker chain stops at this point.
        if (getContext() != null) {
            // NO_CACHE and NO_STORE fetch the image from the network each time.
            imageLoader().load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CircleTransform()).into(imageTarget);
            Log.d("iteractionEvent", "loading image: " + imageUrl);
        }
    }

    public void loadEventImage(String imageUrl) {
        if (getContext() != null) {
            // Unlike user images, event icons get no circle transform. Each result goes to
            // markerTarget, which continues the event chain.
            imageLoader().load(imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(markerTarget);
            Log.d("iteractionEvent", "loading image: " + imageUrl);
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        UserDevice ud = null;
        // User markers carry a UserDevice tag and event markers an EventRecord. The cast to
        // UserDevice throws for an event marker, and the catch then takes the tag as the selected
        // event.
        try {
            ud = (UserDevice) marker.getTag();
        } catch (Exception ex) {
            selectedEvent = (EventRecord) marker.getTag();
        }
        if (ud != null) {
            // Tapping the same user again while the card is open hides it; the check compares the
            // name shown with the user's name.
            if (infoCard.isShown() && nameText.getText().equals(ud.getUser())) {
                infoCard.setVisibility(View.GONE);
                if (groupMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                nameText.setText(ud.getUser());
                phoneText.setText(ud.getTel());
                dateText.setText(ud.getLastEvent());
                // Devices with groupEnabled 1 show a star; all others show an empty icon.
                adminImage.setImageDrawable(ud.getGroupEnabled() != 1 ? tintDrawable(R.drawable.ic_misc_vacio, Color.BLACK) : tintDrawable(R.drawable.ic_estrella, Color.BLACK));
                showDistance(ud.getLatitud(), ud.getLongitud());
                // The photo bypasses the network and memory caches, and a grey default profile
                // icon replaces it if the load fails.
                Picasso.with(getContext()).load(buildUserImageUrl(ud)).error(tintDrawable(R.drawable.icon_perfil_default, Color.GRAY)).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).into(eventImage);
                infoCard.setVisibility(View.VISIBLE);
                if (groupMode) {
                    groupListCard.setVisibility(View.GONE);
                }
            }
        } else if (selectedEvent != null) {
            if (infoCard.isShown()) {
                infoCard.setVisibility(View.GONE);
                if (groupMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            }
            // A detail opened from the map sets detailFromMap. Closing it then returns to the map
            // instead of the list.
            selectedLikeId = Integer.parseInt(selectedEvent.getIdLike());
            showEventDetail(true);
        }
        // Returning false lets the map also run its default marker-click behaviour after this
        // handler.
        return false;
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target. Each loaded or
     * failed user image adds one marker, and in group mode it then loads the next user's image, so
     * markers are added one at a time. After the last user, or after the own marker in normal
     * mode, fitMapBounds starts the event chain.
     */
    Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // User images are scaled to 120x120 before MarkerBitmapFactory builds the marker
            // around them.
            Bitmap scaledBitmap = BitmapScaler.scale(bitmap, 120, 120);

            if (groupMode) {
                addUserMarker(currentUserIndex, scaledBitmap);
                currentUserIndex++;
                if (users.size() > currentUserIndex) {
                    loadUserImage(buildUserImageUrl(users.get(currentUserIndex)));
                    return;
                }
                // Reset so that fitMapBounds and markerTarget read events starting at index 0.
                currentUserIndex = 0;
            } else {
                addUserMarker(myIndex, scaledBitmap);
            }

            fitMapBounds();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (groupMode) {
                // A failed download still adds the marker, with a null image, so the chain moves
                // on to the next user.
                addUserMarker(currentUserIndex, null);
                currentUserIndex++;
                if (users.size() > currentUserIndex) {
                    loadUserImage(buildUserImageUrl(users.get(currentUserIndex)));
                    return;
                }
                currentUserIndex = 0;
            } else {
                addUserMarker(myIndex, null);
            }

            fitMapBounds();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private Drawable tintDrawable(int drawableId, int tintColor) {
        Drawable dr = androidx.core.content.ContextCompat.getDrawable(requireContext(), drawableId);
        if (dr != null) {
            // Wrapping and mutating give this drawable its own state, so the tint does not change
            // other uses of the same resource. Returns null when the resource can't be loaded.
            dr = androidx.core.graphics.drawable.DrawableCompat.wrap(dr);
            androidx.core.graphics.drawable.DrawableCompat.setTint(dr.mutate(), tintColor);
        }
        return dr;
    }

    public void loadUsers() {
        // The filter restricts rows to the configured group and account ids; it is URL-encoded
        // below, and the query asks for up to 1000 rows.
        String filterJson = "[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getConfig().getGroupId() + "},{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getConfig().getAccountId() + "}]";
        String port = String.valueOf(RenvaTroApplication.getServer().getPort());
        String serverUrl = RenvaTroApplication.getServer().getHost() + ":" + port;
        String queryURL = serverUrl + "/rest/search/smartpaniccuenta?limit=1000&" + "filter=" + Uri.encode(filterJson);
        String finalURL = queryURL + UrlParams.buildQuery(false);
        Log.i("iteractionEvent", "Dispositivos - " + finalURL);

        new RestRequest(finalURL, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (success) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        JSONArray jsonArray = jsonResponse.getJSONArray("rows");
                        UserDevice ud;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Rows with an empty Imei are skipped entirely.
                            if (!jsonArray.getJSONObject(i).getString("Imei").equals("")) {
                                ud = new UserDevice();
                                ud.setImgName(jsonArray.getJSONObject(i).getString("usu_cimagen"));
                                ud.setImei(jsonArray.getJSONObject(i).getString("Imei"));
                                ud.setTel(jsonArray.getJSONObject(i).getString("Telefono"));
                                ud.setUser(jsonArray.getJSONObject(i).getString("tel_cnombre"));
                                ud.setLastEvent(jsonArray.getJSONObject(i).getString("rec_tfechahora"));
                                ud.parseConfig(jsonArray.getJSONObject(i).getString("Config"));
                                // The own device, and any device without a latitude, is placed at
                                // the last known own position. That position is 0.0, 0.0 if no
                                // location has arrived yet.
                                if (!RenvaTroApplication.getDevice().getImei().equals(ud.getImei()) && !jsonArray.getJSONObject(i).getString("gps_rLatitud").equals("")) {
                                    ud.setLatitud(Double.parseDouble(jsonArray.getJSONObject(i).getString("gps_rLatitud")));
                                    ud.setLongitud(Double.parseDouble(jsonArray.getJSONObject(i).getString("gps_rLongitud")));
                                } else {
                                    ud.setLatitud(myLatitude);
                                    ud.setLongitud(myLongitude);
                                }
                                users.add(ud);
                            }
                        }
                        // Tapping a user in the strip moves the camera to that user at zoom 15.
                        UserListAdapter adapter = new UserListAdapter(RenvaTroApplication.getAppContext(), users, (lat, lon) -> {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
                        });
                        usersView.setLayoutManager(new LinearLayoutManager(RenvaTroApplication.getAppContext(), RecyclerView.HORIZONTAL, false));
                        usersView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sortByDistance();
                }
            }
        }, RequestMode.HYBRID).execute();
    }

    /**
     * Adds one event marker per loaded image, using currentUserIndex as the event index, then
     * loads the next event's image. After the last event it hides the loading view and fits the
     * camera to every marker.
     */
    Target markerTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Bitmap scaledBitmap = BitmapScaler.scale(bitmap, 115, 115);
            double eventLatitude, eventLongitude;

            eventLatitude = Double.parseDouble(events.get(currentUserIndex).getGpsLatitud());
            eventLongitude = Double.parseDouble(events.get(currentUserIndex).getGpsLongitud());

            selectedLatLng = new LatLng(eventLatitude, eventLongitude);
            boundsBuilder.include(selectedLatLng);

            MarkerOptions markerOptions = new MarkerOptions().position(selectedLatLng);
            // Known categories use a bundled icon instead of the downloaded image.
            markerOptions.icon(createCategoryMarker(getContext(), events.get(currentUserIndex).getCodDescripcion(), scaledBitmap));

            Marker marker = map.addMarker(markerOptions);
            // The tag lets onMarkerClick open this event's detail.
            marker.setTag(events.get(currentUserIndex));
            currentUserIndex++;

            // Example on a 1080x2340 screen: the width argument is 1872 (80% of the height), the
            // height argument is 864 (80% of the width), and the padding is 1 px.
            if (events.size() <= currentUserIndex) {
                hideLoading();
                LatLngBounds bounds = boundsBuilder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, /*width*/ (int) (height - (height * .20)), /*height*/ (int) (width - (.20 * width)), 1));
                if (groupMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                loadEventImage(buildEventImageUrl(events.get(currentUserIndex)));
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            double eventLatitude, eventLongitude;

            eventLatitude = Double.parseDouble(events.get(currentUserIndex).getGpsLatitud());
            eventLongitude = Double.parseDouble(events.get(currentUserIndex).getGpsLongitud());

            selectedLatLng = new LatLng(eventLatitude, eventLongitude);
            boundsBuilder.include(selectedLatLng);

            // A failed download uses the default icon, and the chain continues the same way as on
            // success.
            map.addMarker(new MarkerOptions().position(selectedLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.defaulticonentorno))).setTag(events.get(currentUserIndex));

            currentUserIndex++;

            if (events.size() <= currentUserIndex) {
                hideLoading();
                LatLngBounds bounds = boundsBuilder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, /*width*/ (int) (height - (height * .20)), /*height*/ (int) (width - (.20 * width)), 1));
                if (groupMode) {
                    groupListCard.setVisibility(View.VISIBLE);
                }
            } else {
                loadEventImage(buildEventImageUrl(events.get(currentUserIndex)));
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private BitmapDescriptor createCategoryMarker(Context context, String categoryName, Bitmap bitmap) {
        // Without a context the downloaded bitmap is used as it is.
        if (context == null) {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }

        int drawableId;
        // INSECURITY is matched against the name as given, and the other categories against its
        // lowercase form. The first match wins, and an unmatched name keeps the downloaded bitmap.
        if (categoryName.contains(EventListAdapter.INSECURITY)) {
            drawableId = R.drawable.icon_event_map_inseguridad;
        } else if (categoryName.toLowerCase().contains(EventListAdapter.ACCIDENT)) {
            drawableId = R.drawable.icon_event_map_accidente;
        } else if (categoryName.toLowerCase().contains(EventListAdapter.FIRE)) {
            drawableId = R.drawable.icon_event_map_incendio;
        } else if (categoryName.toLowerCase().contains(EventListAdapter.LOST_PET)) {
            drawableId = R.drawable.icon_event_map_mascota_perdida;
        } else if (categoryName.toLowerCase().contains(EventListAdapter.LOST_OBJECT)) {
            drawableId = R.drawable.icon_event_map_objeto_perdido;
        } else if (categoryName.toLowerCase().contains(EventListAdapter.COMMUNITY_HELP)) {
            drawableId = R.drawable.icon_event_map_ayuda_comunitaria;
        } else {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }

        Bitmap categoryBitmap = drawableToBitmap(context, drawableId);
        return BitmapDescriptorFactory.fromBitmap(categoryBitmap);
    }

    public static Bitmap drawableToBitmap(Context context, int resId) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, resId);
        // Bitmap drawables return their own bitmap. Other drawables are drawn into a new ARGB_8888
        // bitmap at their intrinsic size, with 1 px used for any size that is not positive.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
                    drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    private void addUserMarker(int index, Bitmap userImage) {
        // Skipped when the fragment is detached. That user then gets no marker and no bound, while
        // the calling chain still continues.
        if (getContext() != null) {
            Bitmap bitmap = MarkerBitmapFactory.createMarkerBitmap(requireContext(), userImage, users.get(index).getUser(), 0L);
            // Each user marker extends the bounds and carries its UserDevice, so onMarkerClick can tell user
            // markers from event markers.
            boundsBuilder.include(new LatLng(users.get(index).getLatitud(), users.get(index).getLongitud()));
            lastMarker = buildMarkerOptions(bitmap);
            Marker marker = map.addMarker(lastMarker);
            marker.setTag(users.get(index));
        }
    }

    private MarkerOptions buildMarkerOptions(Bitmap bitmap) {
        MarkerOptions mo;
        // The position uses the same index the caller passed: currentUserIndex in group mode,
        // myIndex otherwise.
        if (groupMode) {
            mo = new MarkerOptions().position(new LatLng(users.get(currentUserIndex).getLatitud(), users.get(currentUserIndex).getLongitud()));
        } else {
            mo = new MarkerOptions().position(new LatLng(users.get(myIndex).getLatitud(), users.get(myIndex).getLongitud()));
        }
        // The anchor puts the map point at the horizontal centre and 80% of the way down the
        // bitmap.
        return mo.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(0.5f, 0.8f);
    }

    private String buildUserImageUrl(UserDevice userDevice) {
        // The profile image lives under the server's gallery path, named by the row's image field.
        return RenvaTroApplication.getServer().getHost() + ":" +
                RenvaTroApplication.getServer().getPort() + "/gallery/" + userDevice.getImgName();
    }

    private String buildEventImageUrl(EventRecord eventRecord) {
        // The event image is named by the event's alarm code and fetched through the server's
        // getImage handler.
        return RenvaTroApplication.getServer().getHost() + ":" +
                RenvaTroApplication.getServer().getPort() + "/handler/getImage?u=" + "/images/codala/" + eventRecord.getRecAlarma() + ".png";
    }

    private void showDistance(double latitude, double longitude) {
        String eventDistance = formatDistance(latitude, longitude);
        distanceText.setText(eventDistance);
        distanceText.setVisibility(View.VISIBLE);
    }

    public String formatDistance(double latitude, double longitude) {
        // Measured from the own device in users, in kilometres.
        double distance = SphericalUtil.computeDistanceBetween(new LatLng(users.get(myIndex).getLatitud(), users.get(myIndex).getLongitud()), new LatLng(latitude, longitude)) / 1000;
        String toText = requireContext().getString(R.string.to_distance);
        String mtsText = requireContext().getString(R.string.mts);
        String kmText = requireContext().getString(R.string.km);
        // Example: 2.6 km gives "3" with the km unit, and 0.4567 km gives "457" with the metres
        // unit. A value just under 1 km, such as 0.9996, rounds to 1000 metres.
        if (distance >= 1) {
            return toText + " " + (int) Math.round(distance) + " " + kmText;
        } else {
            return toText + " " + (int) Math.round(distance * 1000) + " " + mtsText;
        }
    }

    private void fitMapBounds() {
        // With no events, the camera fits the user markers alone. build() needs at least one
        // included point, which the user markers added just before supply. The toast appears only
        // while the fragment is visible.
        if (events.size() < 1 && getContext() != null) {
            if (visibleToUser) {
                Toast.makeText(requireContext(), getString(R.string.no_info_to_show), Toast.LENGTH_LONG).show();
            }
            hideLoading();
            LatLngBounds bounds = boundsBuilder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, /*width*/ (int) (height - (height * .20)), /*height*/ (int) (width - (.20 * width)), 1));
            if (groupMode) {
                groupListCard.setVisibility(View.VISIBLE);
            }
        } else if (!events.isEmpty()) {
            loadEventImage(buildEventImageUrl(events.get(currentUserIndex)));
        }
    }

    private void showLoading() {
        String loading = getString(R.string.loading_icons);
        loadingText.setText(loading);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * fromMap is true when opened from a map marker and false when opened from the list.
     */
    private void showEventDetail(Boolean fromMap) {
        EventListAdapter.bindAlarmIcon(requireContext(), selectedEvent.getCodDescripcion(), alarmIcon, alarmBackgroundCard);
        // The description is shown without its "SMARTPANICS: " prefix.
        alarmText.setText(selectedEvent.getCodDescripcion().replace("SMARTPANICS: ", ""));
        eventDateText.setText(selectedEvent.getRecFechaHora());
        eventDistanceText.setText(formatDistance(Double.parseDouble(selectedEvent.getGpsLatitud()), Double.parseDouble(selectedEvent.getGpsLongitud())));
        observationsText.setText(selectedEvent.getRecObservaciones().trim());
        // The count is shown only when above 0; onCloseDetail hides it again.
        if (Integer.parseInt(selectedEvent.getCountLike()) > 0) {
            countLikeText.setText(selectedEvent.getCountLike());
            countLikeText.setVisibility(View.VISIBLE);
        }
        if (selectedEvent.isStatusLike()) {
            likeImage.setImageResource(R.drawable.icon_event_me_sirve_press);
        }
        // Empty observations hide the text view; onCloseDetail makes it visible again for the next
        // event.
        if (observationsText.getText().equals("")) {
            observationsText.setVisibility(View.GONE);
        }
        if (fromMap) {
            detailFromMap = true;
            mapCard.setVisibility(View.GONE);
        } else {
            listEventsCard.setVisibility(View.GONE);
        }
        detailEventCard.setVisibility(View.VISIBLE);
        // Media loads after the card is shown; the carousel and audio player appear when the
        // results arrive.
        loadMedia();
    }

    private void loadMedia() {
        // Fetches the media list for the selected record id. onError and onComplete do nothing, so
        // on failure the card simply shows no media.
        mediaLoader = new MediaLoader(IoScheduler.get(), ExecutorProvider.get(), selectedEvent.getRecIid());
        mediaLoader.execute(new ApiCallback<List<MediaItem>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onSuccess(List<MediaItem> result) {
                onMediaLoaded(result);
            }
        });
    }

    private void shareFile(File file) {
        // The content URI comes from FileProvider with the authority set to the package name plus
        // ".provider". The read flag lets the receiving app open it.
        Uri fileUri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Compartir captura de pantalla"));
    }

    private File saveScreenshot(Bitmap bitmap) {
        // A fixed file name, so each share overwrites the previous screenshot in the app's
        // external files folder.
        String ssFileName = "screenshot.jpg";
        String path = requireContext().getExternalFilesDir(null).toString() + "/SmartPanics/";
        new File(path).mkdirs();

        File file = new File(path, ssFileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Written as JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap captureScreen() {
        View view = requireActivity().getWindow().getDecorView();
        View v = view.getRootView();
        // Captures the drawing cache of the whole window's root view, not just this fragment. The
        // bitmap is taken before the cache is turned off again.
        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        return b;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        showLoading();
        // The map is stored before loadUsers because every marker and camera call further down the
        // chain reads it.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        boundsBuilder = new LatLngBounds.Builder();
        loadUsers();
    }

    /**
     * Load order: informed events, then nearby events, then the map callback onMapReady, then users, then
     * sortByDistance, then the user-image chain, then the event-image chain. likesResponse is
     * always set, to an empty response on failure, before loadNearbyEvents reads it.
     */
    private void loadInformedEvents() {
        // Fetches the informed-event records without a token; updateLikeStatus later counts likes
        // from them.
        String url = NetworkUtils.getBaseUrl() + "/Rest/eventosinformados";
        new RestRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (success) {
                    Log.i("iteractionEvent", "URL -> " + url + "\n" + "Response -> " + response);
                    likesResponse = new Gson().fromJson(response, LikesResponse.class);
                    Log.i("iteractionEvent", "CANTIDAD EVENTOS INFORMADOS -> " + likesResponse.getRows().size());
                } else {
                    likesResponse = new LikesResponse();
                }
                loadNearbyEvents();
            }
        }).execute();
    }

    private void postInformedEvent(String checkType) {
        // evi_iCheck is always "1" here. checkType is 0 for a new like and 1 to 3 for a report
        // reason. A JSONException while building the body is only logged, and the request is still
        // sent.
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("evi_iCuentaId", RenvaTroApplication.session().getUser().getAccountId());
            postBody.put("Name", "EventosInformados");
            postBody.put("evi_cUsuarioNombre", RenvaTroApplication.session().getUser().getName());
            postBody.put("evi_cAlarma", selectedEvent.getRecAlarma());
            postBody.put("evi_cAlarmaDesc", selectedEvent.getCodDescripcion());
            postBody.put("evi_iCheck", "1");
            postBody.put("evi_iCheckType", checkType);
            postBody.put("evi_iDevice", RenvaTroApplication.getDevice().getDeviceId());
            postBody.put("evi_iRecId", selectedEvent.getRecIid());
            postBody.put("evi_iStatus", "0");
            postBody.put("evi_iUsuario", RenvaTroApplication.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = NetworkUtils.getBaseUrl() + "/Rest/eventosinformados/";
        String auth = RenvaTroApplication.getConfig().getToken();
        Log.i("iteractionEvent", "POST BODY -> " + postBody);
        HttpPostRequest request = new HttpPostRequest(url, "application/json", postBody.toString(), auth, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                Log.i("iteractionEvent", "POST RESULT -> " + success + "\n" + "POST RESPONSE -> " + response);
                if (success) {
                    // For a like, the response's Id becomes the event's idLike and selectedLikeId,
                    // so the next tap sends a PUT to that record. The count goes up by one.
                    if (checkType.equals("0")) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            for (int i = 0; i < events.size(); i++) {
                                if (events.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                                    events.get(i).setIdLike(String.valueOf(jsonResponse.getInt("Id")));
                                    events.get(i).setStatusLike(true);
                                    events.get(i).setCountLike(String.valueOf((Integer.parseInt(events.get(i).getCountLike())) + 1));
                                    selectedLikeId = Integer.parseInt(events.get(i).getIdLike());
                                    Log.i("iteractionEvent", "POST ID -> " + selectedLikeId);
                                    likeImage.setImageResource(R.drawable.icon_event_me_sirve_press);
                                    countLikeText.setText(events.get(i).getCountLike());
                                    countLikeText.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            // A response without an integer Id ends in a RuntimeException.
                            throw new RuntimeException(e);
                        }
                    } else {
                        // For a report, a confirmation shows for 2000 ms. Then the card closes and
                        // resets to the first reason, with the button enabled.
                        reportOptionsLayout.setVisibility(View.GONE);
                        eventCreatedText.setVisibility(View.VISIBLE);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Código que desea ejecutar después de 2 segundos.
                                reportEventCard.setVisibility(View.GONE);
                                eventCreatedText.setVisibility(View.GONE);
                                reportOptionsLayout.setVisibility(View.VISIBLE);
                                inappropriateRadio.setChecked(true);
                                offensiveRadio.setChecked(false);
                                engagingRadio.setChecked(false);
                                reportButtonCard.setEnabled(true);
                                reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                            }
                        }, 2000);
                    }
                } else {
                    // On failure an error toast appears and the report button is enabled again;
                    // this happens for likes too.
                    Toast.makeText(requireContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                    reportButtonCard.setEnabled(true);
                    reportButtonCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                }
            }
        });

        request.execute();
    }

    private void putLike(String likeValue, String checkType) {
        JSONObject putBody = new JSONObject();
        try {
            putBody.put("evi_iCuentaId", RenvaTroApplication.session().getUser().getAccountId());
            putBody.put("Name", "EventosInformados");
            putBody.put("evi_cUsuarioNombre", RenvaTroApplication.session().getUser().getName());
            putBody.put("evi_cAlarma", selectedEvent.getRecAlarma());
            putBody.put("evi_cAlarmaDesc", selectedEvent.getCodDescripcion());
            putBody.put("evi_iCheck", likeValue);
            putBody.put("evi_iCheckType", checkType);
            putBody.put("evi_iDevice", RenvaTroApplication.getDevice().getDeviceId());
            putBody.put("evi_iRecId", selectedEvent.getRecIid());
            putBody.put("evi_iStatus", "0");
            putBody.put("evi_iUsuario", RenvaTroApplication.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The URL ends with selectedLikeId, the id of the user's existing like record.
        String url = NetworkUtils.getBaseUrl() + "/Rest/eventosinformados/" + selectedLikeId;
        String auth = RenvaTroApplication.getConfig().getToken();
        Log.i("iteractionEvent", "PUT LIKE BODY -> " + putBody);
        HttpPutRequest request = new HttpPutRequest(url, "application/json", putBody.toString(), auth, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                Log.i("iteractionEvent", "PUT LIKE RESULT -> " + success + "\n" + "PUT LIKE RESPONSE -> " + response);
                if (success) {
                    for (int i = 0; i < events.size(); i++) {
                        if (events.get(i).getRecIid().equals(selectedEvent.getRecIid())) {
                            // The toggle follows the state before the request. For example, a
                            // count of "3" while liked becomes "2" with the plain icon. statusLike
                            // then flips.
                            if (events.get(i).isStatusLike()) {
                                events.get(i).setCountLike(String.valueOf((Integer.parseInt(events.get(i).getCountLike())) - 1));
                                likeImage.setImageResource(R.drawable.icon_event_me_sirve);
                            } else {
                                events.get(i).setCountLike(String.valueOf((Integer.parseInt(events.get(i).getCountLike())) + 1));
                                likeImage.setImageResource(R.drawable.icon_event_me_sirve_press);
                            }
                            events.get(i).setStatusLike(!events.get(i).isStatusLike());
                            // The count is hidden once it reaches 0.
                            if (Integer.parseInt(events.get(i).getCountLike()) > 0) {
                                countLikeText.setText(events.get(i).getCountLike());
                                countLikeText.setVisibility(View.VISIBLE);
                            } else {
                                countLikeText.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }
            }
        });

        request.execute();
    }
}
