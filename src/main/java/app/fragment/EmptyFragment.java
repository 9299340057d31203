package app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;

/**
 * Holds no state; each instance only inflates fragment_empty, so newInstance needs no arguments.
 */
public class EmptyFragment extends Fragment {

	private static final String TAG = "a";

	public static EmptyFragment newInstance() {
		EmptyFragment fragment = new EmptyFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// Inflates with attach set to false because the fragment manager adds the returned view to
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_empty, container, false);
		return rootView;
	}
	
}
