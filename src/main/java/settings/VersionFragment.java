/*
 * Shows the installed app's version name, read from the package manager with a fixed suffix, and a
 * close button that pops the back stack.
 */
package settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;

public class VersionFragment extends Fragment {

    static final String TAG = "t0";

    private void onCloseClick(View v){
        // Returns to the previous back stack entry of the parent fragment manager.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView version = view.findViewById(R.id.tvVersion);
        ImageView close = view.findViewById(R.id.btnCerrar);

        try {
            // Flags 0 asks only for the basic package data, which already includes versionName.
            PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            // A version name "1.4" would show as "1.4-702".
            version.setText(pInfo.versionName + "-702");
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the stack trace is printed and tvVersion keeps the text from
            // the layout.
            e.printStackTrace();
        }

        close.setOnClickListener(this::onCloseClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_version, container, false);
    }

    public VersionFragment() {
        // Required empty public constructor
    }
}
