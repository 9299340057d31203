/*
 * Shows a static Bluetooth preparation screen: onCreateView only inflates a fixed layout, and new
 * instances come from the shared Factory.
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

public final class PrepareBtFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Log.d(TAG, "onCreate");
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_prepair_bt, container, false);
    }

    public static final class Factory {
        /**
         * Attaches an empty argument bundle, so getArguments returns non-null even though nothing
         * is read from it.
         */
        public final PrepareBtFragment newInstance() {
            Bundle args = new Bundle();
            PrepareBtFragment fragment = new PrepareBtFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }
    }

    /**
     * The simple class name, used as the tag for the onCreate log line.
     */
    private static final String TAG = PrepareBtFragment.class.getSimpleName();

    /**
     * The only reachable factory instance, since the Factory constructor is private.
     */
    public static final PrepareBtFragment.Factory Companion = new PrepareBtFragment.Factory();
}
