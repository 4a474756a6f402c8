/*
 * Shows the setup information page, turns off back navigation in the activity, and switches Wi-Fi
 * on if it is off.
 */
package se.bramelix.myheatpump.config.fragment;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.activity.ConfigActivity;

/**
 * Shows setup info and makes sure Wi-Fi is enabled.
 */
public class ConfigInfoFragment extends Fragment {
    private static String TAG = "ConfigInfoFragment";

    public ConfigInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView headerText = view.findViewById(R.id.header_text);
        headerText.setText(getString(R.string.config_info_header));

        ConfigActivity activity = (ConfigActivity) getActivity();
        activity.setBackEnabled(false);

        // Gets WifiManager from the application context rather than from the activity.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Enabling is requested only when Wi-Fi is currently off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }
}
