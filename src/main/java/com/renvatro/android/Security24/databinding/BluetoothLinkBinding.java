/*
 * Wraps the bluetooth_link layout: inflate builds the RelativeLayout root and looks up its
 * explanation TextView, and getRoot hands that root to whoever shows it.
 */
package com.renvatro.android.Security24.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.Security24.R;

/** View binding of layout bluetooth_link (what the view-binding generator would write). */
public final class BluetoothLinkBinding {

    private final RelativeLayout rootView;
    public final TextView explanation;

    private BluetoothLinkBinding(RelativeLayout rootView, TextView explanation) {
        this.rootView = rootView;
        this.explanation = explanation;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static BluetoothLinkBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout's own root, so the cast is to the
        // RelativeLayout; the parent still supplies layout params, and adding the root by hand
        // honours attachToParent.
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.bluetooth_link, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new BluetoothLinkBinding(root, root.findViewById(R.id.explanation));
    }
}
