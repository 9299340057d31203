/*
 * Shows a fixed terms screen for the Bluetooth setup. onCreateView only inflates a layout, and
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

public final class TermsConfigFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Log.d(TAG, "onCreate");
        // The fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_terms_config_bt, container, false);
    }

    public static final class Factory {
        /**
         * Sets an empty argument bundle, which makes getArguments non-null although no key is
         * read.
         */
        public final TermsConfigFragment newInstance() {
            Bundle args = new Bundle();
            TermsConfigFragment fragment = new TermsConfigFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private Factory() {
        }
    }

    /**
     * The simple class name, used as the tag for the onCreate log line.
     */
    private static final String TAG = TermsConfigFragment.class.getSimpleName();

    /**
     * The only factory instance, because the Factory constructor is private.
     */
    public static final TermsConfigFragment.Factory Companion = new TermsConfigFragment.Factory();
}
