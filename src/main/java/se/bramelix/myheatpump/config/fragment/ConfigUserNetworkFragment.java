/*
 * Shows the Wi-Fi networks that the setup host reports, lets the user pick one and enter its
 * password, and hands the result to the hosting activity. scanNetworks fetches a JSON list through
 * a request bound to Wi-Fi by NetworkBinder. On success the parsed NetworkModel list goes to
 * updateNetworkList, which switches the ViewFlipper to the list page, drops entries with the
 * excluded prefix and sorts the rest by signal. On failure the flipper shows an error page with a
 * retry button and a guide button. Tapping a network opens ConfigLoginDialog, and its connect
 * callback writes SSID and password into the activity's settings and calls finish on them.
 */
package se.bramelix.myheatpump.config.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.activity.ConfigActivity;
import se.bramelix.myheatpump.config.activity.OldGuideActivity;
import se.bramelix.myheatpump.config.adapter.NetworkAdapter;
import se.bramelix.myheatpump.config.adapter.NetworkModel;
import se.bramelix.myheatpump.config.dialog.ConfigLoginDialog;
import se.bramelix.myheatpump.network.AsyncHttpRequest;
import se.bramelix.myheatpump.network.NetworkBinder;

public class ConfigUserNetworkFragment extends Fragment implements ConfigLoginDialog.Listener {

    private static String TAG = "ConfigUserNetwork";

    /**
     * Child indexes for the ViewFlipper, so they must match the order of the flipper's children in
     * the layout.
     */
    private static final int LOADING_PAGE = 0;
    private static final int NETWORK_LIST_PAGE = 1;
    private static final int NO_NETWORK_RETRIEVED = 2;
    private static final int OLD_WEB_GUIDE = 3;

    private ConfigActivity activity;
    private NetworkAdapter networkAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_usernetwork_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView headerText = view.findViewById(R.id.header_text);
        headerText.setText(R.string.config_usernetwork_header);

        networkAdapter = new NetworkAdapter();
        final RecyclerView recyclerView = view.findViewById(R.id.network_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(networkAdapter);
        // The position is resolved against the adapter's own list, which updateNetworkList refills
        // in place, so the clicked item is always taken from the current contents.
        networkAdapter.setOnItemClickListener((position, view1) -> onClickNetwork(networkAdapter.getNetworks().get(position)));

        // Hard cast: hosting this fragment in any activity other than ConfigActivity throws
        // ClassCastException here.
        activity = (ConfigActivity) getActivity();

        // The flipper starts on child 0, LOADING_PAGE, so the loading page is visible while this
        // first scan runs.
        scanNetworks();
    }

    /**
     * Each call builds a new request and listener. A retry from the error page calls this again
     * rather than reusing the old request.
     */
    private void scanNetworks() {
        Log.d(TAG, "Scanning networks");

        final String url = "http://setup.acme.example/dynamic/foundNetworks.json";
        final AsyncHttpRequest request = new AsyncHttpRequest(url, AsyncHttpRequest.Method.GET);
        request.setListener(new AsyncHttpRequest.Listener() {
            @Override
            public void onSuccess(String result) {
                // Callbacks can arrive after the fragment's view is gone, and every later step
                // needs getView().
                if (getView() == null) return; // The page was left before the box answered
                final List<NetworkModel> scannedNetworks = new ArrayList<>();
                try {
                    final JSONObject resultJson = new JSONObject(result);
                    // Expects {"networks":[{"ssid":..,"frequency":..,"level":..}, ...]}. Any
                    // missing key or wrong type throws JSONException, so one bad entry discards
                    // the whole list and shows the error page.
                    final JSONArray networks = resultJson.getJSONArray("networks");

                    for (int i = 0; i < networks.length(); i++) {
                        final JSONObject network = networks.getJSONObject(i);
                        final String ssid = network.getString("ssid");
                        final int freq = network.getInt("frequency");
                        final int signal = network.getInt("level");

                        scannedNetworks.add(new NetworkModel(ssid, freq, signal));
                    }

                    updateNetworkList(scannedNetworks);

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    // -1 is not an HTTP status; it marks a parse failure and is used only in the
                    // log line.
                    onError(-1, e);
                }
            }

            @Override
            public void onError(int status, Exception e) {
                Log.e(TAG, "Request failed: " + status);
                if (getView() == null) return; // The page was left before the box answered

                final ViewFlipper flipper = getView().findViewById(R.id.config_usernetwork_viewflipper);
                final TextView errorMessageText = getView().findViewById(R.id.config_usernetwork_error_message);
                final Button proceedButton = getView().findViewById(R.id.config_usernetwork_answer_yes);
                final Button guideButton = getView().findViewById(R.id.config_usernetwork_answer_guide);

                // Lollipop and higher get the external guide, older versions the internal one
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    guideButton.setText(getText(R.string.button_option_okay));
                    errorMessageText.setText(R.string.config_boxlogin_use_old_guide_external);
                } else {
                    errorMessageText.setText(R.string.config_boxlogin_use_old_guide_internal);
                }

                // Retry returns to the loading page and rescans after 2000 ms. The view check
                // skips the scan if the page was left during the delay.
                proceedButton.setOnClickListener(v -> {
                    flipper.setDisplayedChild(LOADING_PAGE);

                    new Handler().postDelayed(() -> { if (getView() != null) scanNetworks(); }, 2000);
                });

                // The button text and message set above match these branches: on Lollipop and
                // later the activity is closed, and older versions open OldGuideActivity.
                guideButton.setOnClickListener(v -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getActivity().finish();
                    } else {
                        final Intent oldGuideActivity = new Intent(getActivity(), OldGuideActivity.class);
                        startActivity(oldGuideActivity);
                    }
                });

                flipper.setDisplayedChild(NO_NETWORK_RETRIEVED);
            }
        });

        // The request runs inside the binder's callback, and get() waits on it there. Interrupted
        // or failed waits are only printed, because the outcome reaches the UI through the
        // listener above.
        final NetworkBinder binder = new NetworkBinder(getContext(), NetworkBinder.WIFI);
        binder.execute(() -> {
            request.execute();
            try {
                request.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Callers must make sure getView() is non-null; the success path checks this before calling.
     */
    private void updateNetworkList(final List<NetworkModel> scanResults) {
        // Change content
        final ViewFlipper viewFlipper = getView().findViewById(R.id.config_usernetwork_viewflipper);
        viewFlipper.setInAnimation(getContext(), R.anim.fade_in);
        viewFlipper.setOutAnimation(getContext(), R.anim.fade_out);
        viewFlipper.setDisplayedChild(NETWORK_LIST_PAGE);

        // Fill content
        final List<NetworkModel> adapterList = networkAdapter.getNetworks();
        // The adapter's list is cleared and refilled rather than replaced, so the adapter and the
        // click listener keep working on the same list object.
        adapterList.clear();
        for (int i = 0; i < scanResults.size(); i++) {
            final NetworkModel network = scanResults.get(i);
            // Entries whose SSID starts with this prefix are never offered.
            if (!network.getSSID().startsWith("Bramelix_")) {
                adapterList.add(network);
            }
        }
        // Sorts by level, strongest first: levels -70, -40, -55 become -40, -55, -70.
        // Collections.sort is stable, so equal levels keep their scan order.
        Collections.sort(adapterList, (o1, o2) -> {
            if (o1.getLevel() < o2.getLevel()) return 1;
            if (o1.getLevel() > o2.getLevel()) return -1;
            return 0;
        });

        // A full refresh is needed because filtering and sorting can change every row.
        networkAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog always asks for a password, whatever the network's real security, and calls back
     * into this fragment's onClickConnect.
     */
    private void onClickNetwork(final NetworkModel network) {
        final ConfigLoginDialog dialog = new ConfigLoginDialog();
        dialog
                .setSSID(network.getSSID())
                .setSecurityType(ConfigLoginDialog.SecurityType.PASSWORD)
                .onClickConnect(this)
                .show(getFragmentManager());
    }

    @Override
    public void onClickConnect(String ssid, String password) {
        // Both values are stored before finish() is called on the settings object.
        activity.getSettings().setNetworkSSID(ssid).setNetworkPassword(password).finish();
    }
}
