/*
 * Wraps the button_list layout: inflate builds the RelativeLayout root and looks up its
 * RecyclerView for the caller to fill, and getRoot returns the root.
 */
package com.renvatro.android.Security24.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;

/** View binding of layout button_list (what the view-binding generator would write). */
public final class ButtonListBinding {

    private final RelativeLayout rootView;
    public final RecyclerView list;

    private ButtonListBinding(RelativeLayout rootView, RecyclerView list) {
        this.rootView = rootView;
        this.list = list;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ButtonListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is false here, so the returned view is the layout root and the cast holds; when
        // attachToParent is set, the root is added to parent afterwards.
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.button_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ButtonListBinding(root, root.findViewById(R.id.list));
    }
}
