/*
 * Runs a three-page pairing wizard for Flic and Flic 2 panic buttons inside a ViewPager, and
 * checks each newly paired button against a server before keeping it. onViewCreated starts both
 * button services and builds the pages, and the page-change listener drives the rest: page index 1
 * checks permission and calls startScan, and page index 2 forgets all paired buttons of both
 * kinds. startScan runs a Flic 2 scan and a Flic 1 scan wizard side by side. A found button is
 * checked with an IMEI query and, if needed, a UUID query, then either saved to BtPreferences
 * (starting its service and opening SelectActionBtActivity) or forgotten again. Both scans share
 * BtPreferences, the status views looked up in startScan and the static trackingCode.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.device.AlarmTypes;
import app.device.DeviceUtils;
import app.device.PermissionHelper;
import app.ui.panic.BluetoothLinkFragment;
import app.ui.panic.PrepareBtFragment;
import app.ui.panic.TermsConfigFragment;

import flic2.Flic2Button;
import flic2.Flic2ListenerUtils;
import flic2.Flic2Manager;
import flic2.Flic2ScanListener;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;

import flic.FlicButton;
import flic.FlicManager;
import flic.FlicScanWizard;

import logging.AppLogger;
import callback.LogCallback;
import prefs.BtPreferences;

import adapter.ConfigPagerAdapter;

import api.ActionApi;
import api.ActionApiImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted through the parent fragment manager: every exit path leaves by popping the parent back
 * stack, and the pages live in this fragment's child fragment manager.
 */
public class ConfigurationActivity extends Fragment {
    static final String TAG = ConfigurationActivity.class.getSimpleName();

    private ViewPager viewPager;
    /**
     * Looked up in startScan rather than initViews, and written only by the Flic 1 onDiscovered
     * callback, which puts the discovery status text here.
     */
    private TextView pairingText;
    private PagerAdapter pagerAdapter;
    /**
     * Looked up in startScan. Both scan flows use it for progress text (connected, syncing) and
     * for the final sync_ok result, and hide it again when a new Flic 1 discovery or completion
     * arrives.
     */
    private TextView pressOnceText;
    /**
     * Works as a back button: on the first page it leaves the wizard, on any later page it moves
     * one page back (see onCloseClicked).
     */
    private ImageView closeButton;
    /**
     * Hidden and disabled on the last page by updatePageState, so moving past the pairing page can
     * only happen through the scan callbacks closing the wizard.
     */
    private CardView nextButton;
    /**
     * Looked up in startScan. It shows ic_asistente_tb_2 when a server check accepts the button,
     * and ic_asistente_tb_error when the Flic 2 scan reports a non-zero result.
     */
    private ImageView waitingImage;
    private View rootView;
    /**
     * Static, so it is computed once when the class is initialized and shared by every instance
     * for the rest of the process. Each log call sends substring(0, 8) and substring(8, 14), so
     * the value needs at least 14 characters or substring throws StringIndexOutOfBoundsException.
     * For example, a 14-character value is sent as its first 8 characters and its last 6.
     */
    static String trackingCode = DeviceUtils.currentTimestamp();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment framework attaches the view and then
        // hands it to onViewCreated.
        return inflater.inflate(R.layout.config_bt_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onCreate");

        // Passes the application's current settings back into setSettings, so whatever work that
        // setter does runs again each time the view is created.
        RenvaTroApplication.getInstance().setSettings(RenvaTroApplication.getInstance().getSettings());
        // From API 26 a service started while the app may be in the background has to go through
        // startForegroundService; below that the plain startService calls in the else branch are
        // used. In both branches both the Flic and the Flic 2 service are started, with no action
        // set on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(new Intent(requireContext(), FlicButtonService.class));
            getActivity().startForegroundService(new Intent(requireContext(), Flic2ButtonService.class));
        } else {
            getActivity().startService(new Intent(requireContext(), FlicButtonService.class));
            getActivity().startService(new Intent(requireContext(), Flic2ButtonService.class));
        }

        // Must be assigned before initViews, because initViews, and later startScan, find every
        // view through rootView.
        rootView = view;
        initViews();
    }

    /** Stops both scans, so no scan callback reaches the fragment once the wizard is closed. */
    @Override
    public void onDestroyView() {
        Flic2Manager.getInstance().stopScan();
        FlicManager.getInstance().stopScan();
        super.onDestroyView();
    }

    /**
     * The order of the pages is what updatePageState switches on. Index 0 is the terms page, index
     * 1 (the prepare page) starts the scan, and index 2 (the link page) forgets the old pairings.
     */
    private List<Fragment> createPages() {
        List<Fragment> pages = new ArrayList<>();

        pages.add(TermsConfigFragment.Companion.newInstance());
        pages.add(PrepareBtFragment.Companion.newInstance());
        pages.add(BluetoothLinkFragment.Companion.newInstance(1));

        return pages;
    }

    /**
     * When the user leaves from the first page, the START_ACTION intents go out only if
     * BtPreferences does not already report a configured button. Both services are then sent
     * START_ACTION before the wizard is popped.
     */
    private void onCloseClicked(View view) {
        if (viewPager.getCurrentItem() == 0) {
            // Iniciar el servicio solo si no hay boton configurado
            if (!BtPreferences.isConfigured()) {
                Intent mBtButtonIntent1 = new Intent(requireContext(), FlicButtonService.class);
                mBtButtonIntent1.setAction(AlarmTypes.START_ACTION);
                // Plain startService is used here even on API 26 and above, unlike the
                // startForegroundService calls in onViewCreated.
                getActivity().startService(mBtButtonIntent1);

                Intent mBtButtonIntent2 = new Intent(requireContext(), Flic2ButtonService.class);
                mBtButtonIntent2.setAction(AlarmTypes.START_ACTION);
                getActivity().startService(mBtButtonIntent2);
            }

            // Removes the wizard from the parent back stack, the same exit that every accept and
            // reject path in the scan callbacks uses.
            getParentFragmentManager().popBackStack();
        } else
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    private void onNextClicked(View view) {
        // No upper bound is checked here: ViewPager clamps the index to the adapter range. With
        // three pages, next from index 2 would ask for 3 and stay on 2, but the button is already
        // hidden there.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Connects both buttons, builds the adapter over the pages from createPages and registers the
     * page listener. The listener is added after setAdapter, so the opening page 0 does not pass
     * through updatePageState and the next button keeps its layout state until the first page
     * change.
     */
    protected void initViews() {
        closeButton = rootView.findViewById(R.id.btnCerrar);
        closeButton.setOnClickListener(this::onCloseClicked);
        nextButton = rootView.findViewById(R.id.buttonSettingsNext);
        nextButton.setOnClickListener(this::onNextClicked);

        // Initializing the ViewPager Object
        // Initializing the ViewPagerAdapter
        List<Fragment> fragList = createPages();
        viewPager = rootView.findViewById(R.id.configPager);
        // getChildFragmentManager makes the pages children of this fragment, so they go away
        // together with the wizard when it is popped.
        pagerAdapter = new ConfigPagerAdapter(getChildFragmentManager(), fragList);
        viewPager.setAdapter(pagerAdapter);

        // Adding the OnPageChangeListener to the viewPager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Runs for every page change, whether from a swipe, Next or Close, so the side
                // effects in updatePageState fire each time a page is entered, not only once.
                updatePageState();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void updatePageState() {
        // Entering index 1 shows the next button and may start scanning. Entering index 2 hides
        // and disables the next button and forgets every paired Flic 2 button, then every paired
        // Flic 1 button.
        switch (viewPager.getCurrentItem()) {
            case 0:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                break;
            case 1:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                checkPermissionAndScan();
                break;
            case 2:
                nextButton.setVisibility(View.GONE);
                nextButton.setEnabled(false);
                // Flic 2 pairings are cleared first, then Flic 1. Each forgotten button also
                // clears BtPreferences, so entering this page with paired buttons wipes the stored
                // button configuration.
                forgetFlic2Buttons();
                forgetFlic1Buttons();
                break;
            case 3:
                break;
            default:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                break;
        }
    }

    private void checkPermissionAndScan() {
        // Request code 2 ties this check to the case 2 branch in onRequestPermissionsResult. When
        // the check fails nothing starts here, and scanning then depends on a later result
        // arriving with that code.
        if (PermissionHelper.hasPermission(requireActivity(), 2))
            startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 matches the check in checkPermissionAndScan and starts the scan once
        // every permission asked for is granted. Any other request code runs
        // getParentFragmentManager().popBackStack().
        switch (requestCode) {
            case 2:
                // Starts as true only when at least one result came back, so an empty grantResults
                // array, as on a cancelled request, counts as denied. Example: for [GRANTED,
                // DENIED], granted goes true, then true & true, then true & false, so it ends
                // false and no scan starts.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults)
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                if (granted)
                    startScan();
                break;
            default:
                getParentFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Disconnects all Flic 1 buttons, forgets every paired one, then disconnects all again. Each
     * failing call is logged with the trackingCode pieces and swallowed, so this method does not
     * throw for errors from the manager calls.
     */
    private void forgetFlic1Buttons() {
        // Reset FLIC
        new AppLogger().logEvent("FLIC start clean", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");

        try {
            FlicManager.getInstance().disconnectAll();
        } catch (Exception e) {
            new AppLogger().logEvent("FLIC error clean disconnectall " + e.getMessage(), trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
        }
        // The outer loop asks for the paired list again after each pass and stops when it
        // reports none, or when a pass forgot none of them (forgetting keeps failing).
        int left = -1;
        // Trace: with 3 paired and left = -1, the loop runs and sets left = 3. If a pass forgets
        // all three, the size is 0 and the loop ends. If one stays, the size is 1, which differs
        // from 3, so the loop runs again. If every forget fails, the size stays 3, equal to left,
        // and the loop stops instead of spinning.
        while (FlicManager.getInstance().getPairedButtons().size() > 0 && FlicManager.getInstance().getPairedButtons().size() != left) {
            left = FlicManager.getInstance().getPairedButtons().size();
            for (FlicButton eachButton : FlicManager.getInstance().getPairedButtons()) {
                try {
                    // A failed forget for one button is logged and the pass moves on to the next
                    // button.
                    FlicManager.getInstance().forgetButton(eachButton);
                } catch (Exception e) {
                    new AppLogger().logEvent("FLIC error clean forget " + e.getMessage(), trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                }
                // Runs after every forget attempt, whether it succeeded or threw, so any paired
                // button wipes the stored configuration. With no paired buttons the loop never
                // runs and BtPreferences is left as it is.
                BtPreferences.clear();
            }
        }

        try {
            // The second disconnectAll runs after the forget loop, whatever the loop managed to
            // forget.
            FlicManager.getInstance().disconnectAll();
        } catch (Exception e) {
            new AppLogger().logEvent("FLIC error clean disconnectall " + e.getMessage(), trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
        }
    }

    /**
     * Flic 2 counterpart of forgetFlic1Buttons, without the disconnect steps. It has the same
     * repeat loop and the same per-button clear.
     */
    private void forgetFlic2Buttons() {
        int left = -1;
        // Same stop rule as the Flic 1 loop: it ends when no buttons are paired or when a pass
        // leaves the count unchanged. Example: 2 paired, one forget fails, so the count is 1, not
        // 2, and another pass tries the remaining button.
        while (Flic2Manager.getInstance().getPairedButtons().size() > 0 && Flic2Manager.getInstance().getPairedButtons().size() != left) {
            left = Flic2Manager.getInstance().getPairedButtons().size();
            for (Flic2Button eachButton : Flic2Manager.getInstance().getPairedButtons()) {
                try {
                    Flic2Manager.getInstance().forgetButton(eachButton);
                } catch (Exception e) {
                    // Logs the same "FLIC error clean forget" text as the Flic 1 method, so these
                    // log lines do not say which kind of button failed.
                    new AppLogger().logEvent("FLIC error clean forget " + e.getMessage(), trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                }
                BtPreferences.clear();
            }
        }
    }

    /**
     * Called from checkPermissionAndScan and from onRequestPermissionsResult, so each visit to
     * page index 1 with permission granted starts both scans again. The Flic 2 scan starts first,
     * then the status views are looked up, then the Flic 1 scan wizard starts. Each flow stops the
     * other kind's scan once it finds a button.
     */
    public void startScan() {
        Flic2Manager.getInstance().startScan(new Flic2ScanListener() {

            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
                Flic2ListenerUtils.onStopped(this);
            }

            @Override
            public void onScanResult(int result, int message, Flic2Button button) {

                // Only result 0 goes on to the server check. Any other result shows the error
                // image and sync_fail text, and the found button is neither saved nor forgotten
                // here.
                if (result == 0) {
                    // device found
                    ActionApi actionApi = new ActionApiImpl();
                    // The first query asks the server whether this phone's IMEI, under the session
                    // user and customer id, already has a button. The customer id goes through
                    // Integer.parseInt before the call, so a non-numeric id throws
                    // NumberFormatException out of this callback before any request is made.
                    actionApi.queryByImei(new LogCallback() {
                                              @Override
                                              public void onSuccess(Object mResponse) {
                                                  try {
                                                      String myResponse = (String) mResponse;
                                                      JSONObject object = new JSONObject(myResponse);
                                                      // A positive total means this phone already has a
                                                      // button on the server. Only row 0 is read: if its
                                                      // srb_button_uuid differs from the scanned button,
                                                      // the new pairing is rejected with bt_exist_device;
                                                      // if it matches, the stored action and action id are
                                                      // restored.
                                                      if (object.getInt("total") > 0) {
                                                          JSONArray array = object.getJSONArray("rows");
                                                          // If total is positive but rows is empty, get(0)
                                                          // throws a JSONException, which lands in the outer
                                                          // catch: it shows no_device_android and forgets the
                                                          // Flic 2 pairings.
                                                          JSONObject firstAction = (JSONObject) array.get(0);

                                                          String button_uuid = firstAction.getString("srb_button_uuid");
                                                          if (!button_uuid.equals(button.getUuid())) {
                                                              forgetFlic2Buttons();
                                                              Toast.makeText(requireContext(), getString(R.string.bt_exist_device), Toast.LENGTH_SHORT).show();
                                                              getParentFragmentManager().popBackStack();
                                                          } else {
                                                              String action = firstAction.getString("srb_action");
                                                              String actionId = String.valueOf(firstAction.getInt("Id"));

                                                              // This accept path stores all five values, including
                                                              // the action and action id from the server row. The
                                                              // UUID-query accept paths below store only the
                                                              // configured flag, the id and the address.
                                                              BtPreferences.setConfigured(true);
                                                              BtPreferences.setButtonId(button.getUuid());
                                                              BtPreferences.setButtonAddress(button.getAddress());
                                                              BtPreferences.setAction(action);
                                                              BtPreferences.setActionId(actionId);

                                                              waitingImage.setImageResource(R.drawable.ic_asistente_tb_2);
                                                              pressOnceText.setText(getResources().getString(R.string.sync_ok));
                                                              pressOnceText.setVisibility(View.VISIBLE);

                                                              // The Flic 2 service is started only after the
                                                              // preferences above are written.
                                                              // SelectActionBtActivity is opened next, and the
                                                              // wizard is popped so it does not stay under that
                                                              // activity.
                                                              getActivity().startService(new Intent(requireContext(), Flic2ButtonService.class));

                                                              Intent intent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                              startActivity(intent);
                                                              getParentFragmentManager().popBackStack();
                                                          }

                                                      } else {
                                                          // Reached when the IMEI query reports total 0 or
                                                          // less, meaning this phone has no button. The second
                                                          // query asks about the scanned button's UUID, to
                                                          // learn whether the button is tied to another phone.
                                                          actionApi.queryByUuid(new LogCallback() {
                                                                                    @Override
                                                                                    public void onSuccess(Object mResponse) {
                                                                                        // Left null when the response does not parse, and
                                                                                        // the later null check then sends that case to its
                                                                                        // else branch.
                                                                                        JSONObject object = null;

                                                                                        try {
                                                                                            String myResponse = (String) mResponse;
                                                                                            object = new JSONObject(myResponse);
                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                            Toast.makeText(requireContext(), getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                                                            getParentFragmentManager().popBackStack();
                                                                                        }

                                                                                        if (object != null) {
                                                                                            try {
                                                                                                // Decision on the UUID query: a total of 0 means the
                                                                                                // server does not know the button, so it is
                                                                                                // accepted. A positive total accepts only when row
                                                                                                // 0's srb_spimei equals this phone's IMEI; an empty
                                                                                                // value or another IMEI rejects with
                                                                                                // bt_already_exist. A negative total also rejects.
                                                                                                if (object.getInt("total") != 0) {
                                                                                                    if (object.getInt("total") > 0) {
                                                                                                        JSONArray array = object.getJSONArray("rows");
                                                                                                        JSONObject firstAction = (JSONObject) array.get(0);

                                                                                                        String button_imei = firstAction.getString("srb_spimei");
                                                                                                        // Validar que boton no este asosicado a otro dispositivo
                                                                                                        if (!(button_imei == null || button_imei.equals(""))) {
                                                                                                            // A matching IMEI means the server already ties this
                                                                                                            // button to this phone, so it is accepted without
                                                                                                            // any action data.
                                                                                                            if (button_imei.equals(DeviceUtils.getImei(requireContext()))) {
                                                                                                                BtPreferences.setConfigured(true);
                                                                                                                BtPreferences.setButtonId(button.getUuid());
                                                                                                                BtPreferences.setButtonAddress(button.getAddress());

                                                                                                                waitingImage.setImageResource(R.drawable.ic_asistente_tb_2);
                                                                                                                pressOnceText.setText(getResources().getString(R.string.sync_ok));
                                                                                                                pressOnceText.setVisibility(View.VISIBLE);

                                                                                                                getActivity().startService(new Intent(requireContext(), Flic2ButtonService.class));

                                                                                                                Intent intent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                                                                                startActivity(intent);
                                                                                                                getParentFragmentManager().popBackStack();
                                                                                                            } else {
                                                                                                                // The button belongs to another phone, so it is
                                                                                                                // unpaired right away before the toast and exit.
                                                                                                                forgetFlic2Buttons();
                                                                                                                Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                                getParentFragmentManager().popBackStack();
                                                                                                            }
                                                                                                        } else {
                                                                                                            forgetFlic2Buttons();
                                                                                                            Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                            getParentFragmentManager().popBackStack();
                                                                                                        }
                                                                                                    } else {
                                                                                                        forgetFlic2Buttons();
                                                                                                        Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                        getParentFragmentManager().popBackStack();
                                                                                                    }
                                                                                                } else {
                                                                                                    // A total of 0 means the button is new to the
                                                                                                    // server. It is accepted and stored locally with no
                                                                                                    // action, and SelectActionBtActivity is opened next.
                                                                                                    BtPreferences.setConfigured(true);
                                                                                                    BtPreferences.setButtonId(button.getUuid());
                                                                                                    BtPreferences.setButtonAddress(button.getAddress());

                                                                                                    waitingImage.setImageResource(R.drawable.ic_asistente_tb_2);
                                                                                                    pressOnceText.setText(getResources().getString(R.string.sync_ok));
                                                                                                    pressOnceText.setVisibility(View.VISIBLE);

                                                                                                    getActivity().startService(new Intent(requireContext(), Flic2ButtonService.class));

                                                                                                    Intent intent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                                                                    startActivity(intent);
                                                                                                    getParentFragmentManager().popBackStack();
                                                                                                }
                                                                                            } catch (JSONException e) {
                                                                                                e.printStackTrace();
                                                                                                Toast.makeText(requireContext(), getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                                                                getParentFragmentManager().popBackStack();
                                                                                                forgetFlic2Buttons();
                                                                                                Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                getParentFragmentManager().popBackStack();
                                                                                            }
                                                                                        } else {
                                                                                            forgetFlic2Buttons();
                                                                                            Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                            getParentFragmentManager().popBackStack();
                                                                                        }

                                                                                    }

                                                                                    // When the UUID query fails, the Flic 2 pairings are
                                                                                    // forgotten and the wizard closes with
                                                                                    // bt_not_button.
                                                                                    @Override
                                                                                    public void onError() {
                                                                                        forgetFlic2Buttons();
                                                                                        Toast.makeText(requireContext(), getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                                                        getParentFragmentManager().popBackStack();
                                                                                    }
                                                                                }, RenvaTroApplication.getSession().getUser(),
                                                                  Integer.parseInt(RenvaTroApplication.getSession().getCustomerId()),
                                                                  button.getUuid(),
                                                                  "");
                                                      }
                                                  } catch (Exception e) {
                                                      // Forgets the pairing but does not call getParentFragmentManager().popBackStack(),
                                                      // unlike the other reject paths.
                                                      Toast.makeText(requireContext(), getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                                                      forgetFlic2Buttons();
                                                  }

                                              }

                                              // An error from the IMEI query does nothing on this
                                              // path: the pairing is kept and the wizard stays
                                              // open. The Flic 1 path shows a toast and forgets
                                              // its pairings in the same case.
                                              @Override
                                              public void onError() {
                                              }
                                          }, RenvaTroApplication.getSession().getUser(),
                                          Integer.parseInt(RenvaTroApplication.getSession().getCustomerId()),
                                          DeviceUtils.getImei(requireContext()),
                                          "");

                } else {
                    // failed
                    try {
                        // The error image and text are set only when isAdded() returns true. Any
                        // exception while setting them is printed and swallowed.
                        if (isAdded()) {
                            waitingImage.setImageResource(R.drawable.ic_asistente_tb_error);
                            pressOnceText.setText(getResources().getString(R.string.sync_fail));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onButtonAlreadyConnected(Flic2Button button) {
                // A Flic 2 event, so it stops the Flic 1 scan through FlicManager; the Flic 2 scan
                // is left alone here.
                Toast.makeText(requireContext(), getResources().getString(R.string.bt_btn_already_connected), Toast.LENGTH_SHORT).show();
                FlicManager.getInstance().stopScan();
            }

            @Override
            public void onSyncing(String address) {
                // As in onButtonAlreadyConnected, Flic 2 progress stops the Flic 1 scan. Setting
                // the configured flag to false keeps the button marked as unconfigured until a
                // server check accepts it.
                FlicManager.getInstance().stopScan();
                String text = getString(R.string.bt_btn_syncing);
                BtPreferences.setConfigured(false);
                pressOnceText.setText(text);
            }

        });
        // Logs the scan start with the same two trackingCode pieces used by every other log call
        // in this class.
        new AppLogger().logEvent("FLIC scanNewButton", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");

        // The views are looked up only here, so before startScan runs they are null and the scan
        // callbacks are their only writers.
        pairingText = rootView.findViewById(R.id.textPairing);
        pressOnceText = rootView.findViewById(R.id.textViewPresioneUnaVez);
        waitingImage = rootView.findViewById(R.id.ivWaiting);

        // The Flic 1 scan wizard reports discovery, connection and completion. Only onCompleted
        // goes on to the server check.
        FlicManager.getInstance().getScanWizard().startScan(new FlicScanWizard.Listener() {
            @Override
            public void onDiscovered(FlicScanWizard scanWizard, String bdAddr, int rssi, boolean isPrivateMode, int packetPayload) {
                new AppLogger().logEvent("FLIC on Discovered", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                String text;

                // Seeing a Flic 1 button stops the Flic 2 scan, so the two flows do not both try
                // to pair at once.
                Flic2Manager.getInstance().stopScan();
                // The isPrivateMode flag reported by the scan wizard selects the status text:
                // bt_btn_press_seven_seconds when it is set, bt_btn_found otherwise.
                if (isPrivateMode) {
                    new AppLogger().logEvent("FLIC priv mode", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                    text = getResources().getString(R.string.bt_btn_press_seven_seconds);
                } else {
                    new AppLogger().logEvent("FLIC not priv mde", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                    text = getResources().getString(R.string.bt_btn_found);
                }
                // Hides any earlier result in pressOnceText, so only the discovery status in
                // pairingText is visible.
                if (pressOnceText.getVisibility() == View.VISIBLE) {
                    pressOnceText.setVisibility(View.GONE);
                }
                // Each Flic 1 progress step (discovered, connected) resets the configured flag, so
                // a stopped pairing does not leave a stored button marked as configured.
                BtPreferences.setConfigured(false);
                pairingText.setText(text);
            }

            @Override
            public void onScanError(FlicScanWizard scanWizard, int error) {
            }

            @Override
            public void onConnected(FlicScanWizard scanWizard, String bdAddr) {
                new AppLogger().logEvent("FLIC on ble connected", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                BtPreferences.setConfigured(false);
                pressOnceText.setText(getResources().getString(R.string.bt_btn_connected));
            }

            @Override
            public void onCompleted(FlicScanWizard scanWizard, FlicButton button) {
                // Same server check as the Flic 2 path, but rejects call forgetFlic1Buttons and
                // accepts start FlicButtonService.
                new AppLogger().logEvent("FLIC oncompleted", trackingCode.substring(0, 8), trackingCode.substring(8, 14), "", "", "");
                if (pressOnceText.getVisibility() == View.VISIBLE) {
                    pressOnceText.setVisibility(View.GONE);
                }

                ActionApi actionApi = new ActionApiImpl();
                actionApi.queryByImei(new LogCallback() {
                                          @Override
                                          public void onSuccess(Object mResponse) {
                                              try {
                                                  String myResponse = (String) mResponse;
                                                  JSONObject object = new JSONObject(myResponse);
                                                  // As on the Flic 2 path, only row 0 is compared. A
                                                  // stored UUID that differs from this button means
                                                  // the phone already has another button, so this
                                                  // pairing is undone.
                                                  if (object.getInt("total") > 0) {
                                                      JSONArray array = object.getJSONArray("rows");
                                                      JSONObject firstAction = (JSONObject) array.get(0);

                                                      String button_uuid = firstAction.getString("srb_button_uuid");
                                                      if (!button_uuid.equals(button.getUuid())) {
                                                          forgetFlic1Buttons();
                                                          Toast.makeText(requireContext(), getString(R.string.bt_exist_device), Toast.LENGTH_SHORT).show();
                                                          getParentFragmentManager().popBackStack();
                                                      } else {
                                                          String action = firstAction.getString("srb_action");
                                                          String actionId = String.valueOf(firstAction.getInt("Id"));

                                                          // Accepting through the IMEI query stores the
                                                          // server's action and action id along with the
                                                          // button, as on the Flic 2 path.
                                                          BtPreferences.setConfigured(true);
                                                          BtPreferences.setButtonId(button.getUuid());
                                                          BtPreferences.setButtonAddress(button.getAddress());
                                                          BtPreferences.setAction(action);
                                                          BtPreferences.setActionId(actionId);

                                                          waitingImage.setImageResource(R.drawable.ic_asistente_tb_2);
                                                          pressOnceText.setText(getResources().getString(R.string.sync_ok));
                                                          pressOnceText.setVisibility(View.VISIBLE);

                                                          // Starts the Flic 1 service with a plain
                                                          // startService after the preferences are written,
                                                          // then opens action selection and closes the wizard.
                                                          getActivity().startService(new Intent(requireContext(), FlicButtonService.class));

                                                          Intent intent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                          startActivity(intent);
                                                          getParentFragmentManager().popBackStack();
                                                      }

                                                  } else {
                                                      // Asks by the Flic 1 button's UUID, with the same
                                                      // user, customer id and empty last argument as the
                                                      // Flic 2 UUID query.
                                                      actionApi.queryByUuid(new LogCallback() {
                                                                                @Override
                                                                                public void onSuccess(Object mResponse) {
                                                                                    JSONObject object = null;

                                                                                    try {
                                                                                        String myResponse = (String) mResponse;
                                                                                        object = new JSONObject(myResponse);
                                                                                    } catch (JSONException e) {
                                                                                        e.printStackTrace();
                                                                                        Toast.makeText(requireContext(), getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                                                        getParentFragmentManager().popBackStack();
                                                                                    }

                                                                                    if (object != null) {
                                                                                        try {
                                                                                            // Same outcomes as the Flic 2 UUID check: total 0
                                                                                            // accepts, a positive total accepts only when row
                                                                                            // 0's srb_spimei equals this phone's IMEI, and
                                                                                            // anything else forgets the Flic 1 pairings.
                                                                                            if (object.getInt("total") != 0) {
                                                                                                if (object.getInt("total") > 0) {
                                                                                                    JSONArray array = object.getJSONArray("rows");
                                                                                                    JSONObject firstAction = (JSONObject) array.get(0);

                                                                                                    String button_imei = firstAction.getString("srb_spimei");
                                                                                                    // Validar que boton no este asosicado a otro dispositivo
                                                                                                    if (!(button_imei == null || button_imei.equals(""))) {
                                                                                                        // DeviceUtils.getImei is read again here and
                                                                                                        // compared as a string with the server's srb_spimei
                                                                                                        // value.
                                                                                                        if (button_imei.equals(DeviceUtils.getImei(requireContext()))) {
                                                                                                            BtPreferences.setConfigured(true);
                                                                                                            BtPreferences.setButtonId(button.getUuid());
                                                                                                            BtPreferences.setButtonAddress(button.getAddress());

                                                                                                            waitingImage.setImageResource(R.drawable.ic_asistente_tb_2);
                                                                                                            pressOnceText.setText(getResources().getString(R.string.sync_ok));
                                                                                                            pressOnceText.setVisibility(View.VISIBLE);

                                                                                                            getActivity().startService(new Intent(requireContext(), FlicButtonService.class));

                                                                                                            Intent intent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                                                                            startActivity(intent);
                                                                                                            getParentFragmentManager().popBackStack();
                                                                                                        } else {
                                                                                                            forgetFlic1Buttons();
                                                                                                            Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                            getParentFragmentManager().popBackStack();
                                                                                                        }
                                                                                                    } else {
                                                                                                        forgetFlic1Buttons();
                                                                                                        Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                        getParentFragmentManager().popBackStack();
                                                                                                    }
                                                                                                } else {
                                                                                                    forgetFlic1Buttons();
                                                                                                    Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                                    getParentFragmentManager().popBackStack();
                                                                                                }
                                                                                            } else {
                                                                                                // A button unknown to the server is stored with only
                                                                                                // id and address, then the Flic 1 service starts and
                                                                                                // SelectActionBtActivity opens.
                                                                                                BtPreferences.setConfigured(true);
                                                                                                BtPreferences.setButtonId(button.getUuid());
                                                                                                BtPreferences.setButtonAddress(button.getAddress());

                                                                                                waitingImage.setImageResource(R.drawable.ic_asistente_tb_2);
                                                                                                pressOnceText.setText(getResources().getString(R.string.sync_ok));
                                                                                                pressOnceText.setVisibility(View.VISIBLE);

                                                                                                getActivity().startService(new Intent(requireContext(), FlicButtonService.class));

                                                                                                Intent intent = new Intent(requireContext(), SelectActionBtActivity.class);
                                                                                                startActivity(intent);
                                                                                                getParentFragmentManager().popBackStack();
                                                                                            }
                                                                                        } catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                            Toast.makeText(requireContext(), getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                                                            getParentFragmentManager().popBackStack();
                                                                                            forgetFlic1Buttons();
                                                                                            Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                            getParentFragmentManager().popBackStack();
                                                                                        }
                                                                                    } else {
                                                                                        forgetFlic1Buttons();
                                                                                        Toast.makeText(requireContext(), getString(R.string.bt_already_exist), Toast.LENGTH_SHORT).show();
                                                                                        getParentFragmentManager().popBackStack();
                                                                                    }

                                                                                }

                                                                                @Override
                                                                                public void onError() {
                                                                                    // An error from the UUID query forgets Flic 1
                                                                                    // pairings and runs getParentFragmentManager().popBackStack().
                                                                                    forgetFlic1Buttons();
                                                                                    Toast.makeText(requireContext(), getString(R.string.bt_not_button), Toast.LENGTH_SHORT).show();
                                                                                    getParentFragmentManager().popBackStack();
                                                                                }
                                                                            }, RenvaTroApplication.getSession().getUser(),
                                                              Integer.parseInt(RenvaTroApplication.getSession().getCustomerId()),
                                                              button.getUuid(),
                                                              "");
                                                  }
                                              } catch (Exception e) {
                                                  // As on the Flic 2 path, this catch does not call
                                                  // getParentFragmentManager().popBackStack().
                                                  Toast.makeText(requireContext(), getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                                                  forgetFlic1Buttons();
                                              }

                                          }

                                          // An error from the IMEI query shows no_device_android
                                          // and forgets the Flic 1 pairings, but does not pop the
                                          // wizard, so the user stays on the link page.
                                          @Override
                                          public void onError() {
                                              Toast.makeText(requireContext(), getString(R.string.no_device_android), Toast.LENGTH_SHORT).show();
                                              forgetFlic1Buttons();
                                          }
                                      }, RenvaTroApplication.getSession().getUser(),
                                      Integer.parseInt(RenvaTroApplication.getSession().getCustomerId()),
                                      DeviceUtils.getImei(requireContext()),
                                      "");
            }
        });
    }
}
