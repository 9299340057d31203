/*
 * Shows a fixed screen for a failed sync. onCreateView only inflates a layout, and callers create
 * instances through the shared Factory.
 */
package app.ui.panic;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;

import kotlin.jvm.internal.Intrinsics;

public final class SyncFailedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveState) {

        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Log.d(TAG, "onCreate");
        // The parent is used only for layout params, not for attaching.
        return inflater.inflate(R.layout.fragment_sync_failed, parent, false);
    }

    public static final class Factory {
        /**
         * Gives the fragment an empty argument bundle; nothing reads it, but getArguments is then
         * non-null.
         */
        public final SyncFailedFragment newInstance() {
            Bundle args = new Bundle();
            SyncFailedFragment fragment = new SyncFailedFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }
    }

    /**
     * The simple class name, used as the tag for the onCreate log line.
     */
    private static final String TAG = SyncFailedFragment.class.getSimpleName();

    /**
     * The single shared factory; the private Factory constructor allows no other instance.
     */
    public static final SyncFailedFragment.Factory Companion = new SyncFailedFragment.Factory();
}
