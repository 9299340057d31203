/*
 * Fragment that only inflates the fragment_empty layout, holding no state and logging when its
 * view is created.
 */
package app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;

public class EmptyFragment extends Fragment {

	private static final String TAG = EmptyFragment.class.getSimpleName();

	/**
	 * Takes no arguments, so no Bundle is attached to the new fragment.
	 */
	public static EmptyFragment newInstance() {
		return new EmptyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		return inflater.inflate(R.layout.fragment_empty, container, false);
	}
	
}
