/*
 * Builds the settings menu from a layout whose rows name their target classes. onViewCreated shows
 * or hides the Bluetooth rows according to the account's button type. It also gives every direct
 * child of settingsList the same click handler. open resolves the row's tag to a class at tap time
 * and either starts it as an activity or swaps it in as a fragment.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The settings menu (Home's menu ▸ Settings). Each row names, in its tag, the screen it opens: a
 * fragment shown in this fragment's place (back returns here) or an activity. The Bluetooth rows
 * follow the account's button type: a Flic button (1) pairs in the wizard, a V.ALRT (2) or beacon
 * (3, 4) button in the list of buttons nearby; none (0) hides them.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int buttonType = RenvaTroApplication.getSettings().getBtButtonType();
        view.findViewById(R.id.rowBtButton).setVisibility(buttonType == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.rowBtBeacons).setVisibility(buttonType >= 2 && buttonType <= 4 ? View.VISIBLE : View.GONE);
        // For example, type 3 shows the beacons and test rows and hides the pairing row, while
        // type 0 hides all three.
        view.findViewById(R.id.rowBtTest).setVisibility(buttonType == 0 ? View.GONE : View.VISIBLE);
        ViewGroup rows = view.findViewById(R.id.settingsList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setOnClickListener(this::open);
        }
    }

    private void open(View row) {
        String screen = (String) row.getTag();
        Class<?> type;
        try {
            // Every row, visible or not, needs a tag holding a fully qualified class name; an
            // unknown name is rethrown unchecked when the row is tapped.
            type = Class.forName(screen);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (Activity.class.isAssignableFrom(type)) {
            startActivity(new Intent(requireContext(), type));
        } else {
            FragmentManager manager = getParentFragmentManager();
            // Anything that is not an Activity is built by the FragmentFactory, so it must be a
            // Fragment the factory can instantiate, by default one with a public no-argument
            // constructor.
            manager.beginTransaction()
                    .replace(getId(), manager.getFragmentFactory().instantiate(requireContext().getClassLoader(), screen))
                    .addToBackStack(null)
                    .commit();
        }
    }
}
