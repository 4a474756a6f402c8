/*
 * Final screen that shows whether configuration succeeded, based on the error stored in the shared
 * ConfigSettings. ConfigApplyFragment.onError is one place that sets that error. Without an error,
 * the flipper stays on its first child, the success page. With an error, it switches to the
 * failure page and shows the stored message, which includes the error code.
 */
package se.bramelix.myheatpump.config.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.ConfigSettings;
import se.bramelix.myheatpump.config.activity.ConfigActivity;

/**
 * Success or fail.
 */
public class ConfigResultFragment extends Fragment {
    /**
     * Child indexes into config_result_viewflipper; success is index 0, so it is the page shown by
     * default.
     */
    private static final int SUCCESS_PAGE = 0;
    private static final int FAILURE_PAGE = 1;
    private static String TAG = "ConfigResultFragment";

    public ConfigResultFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_result_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ConfigActivity) getActivity()).setBackEnabled(false);

        TextView header = view.findViewById(R.id.header_text);
        header.setText(R.string.config_result_header);

        ConfigSettings configSettings = ((ConfigActivity) getActivity()).getSettings();

        ViewFlipper flipper = view.findViewById(R.id.config_result_viewflipper);
        // Only the failure case switches pages; success relies on the flipper's initial child.
        if (configSettings.hasError()) {
            flipper.setDisplayedChild(FAILURE_PAGE);

            // Shows the text stored through setError, such as the user message and code built by
            // ConfigApplyFragment.
            TextView errorMessage = view.findViewById(R.id.config_result_error_message);
            errorMessage.setText(configSettings.getError());
        }
    }
}
