/*
 * Finds nearby Bramelix box access points, suggests one, and joins the one the user confirms.
 * scanNetworks shows a loading page and starts a Wi-Fi scan, asking for location permission first
 * on Android 6.0 and later. Scan results are filtered to box SSIDs and sorted strongest first,
 * then loaded into the list, and the top entry is offered on a suggestion page. Choosing a box
 * opens a password dialog, and onClickConnect joins the network. After a 5 second delay it reads
 * uid.json over Wi-Fi and stores the box id, SSID and password in the settings before finishing.
 * If joining or the request fails, the network is forgotten and the dialog is reopened with an
 * error.
 */
package se.bramelix.myheatpump.config.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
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
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import se.bramelix.myheatpump.R;
import se.bramelix.myheatpump.config.activity.ConfigActivity;
import se.bramelix.myheatpump.config.adapter.NetworkAdapter;
import se.bramelix.myheatpump.config.adapter.NetworkModel;
import se.bramelix.myheatpump.config.dialog.ConfigLoginDialog;
import se.bramelix.myheatpump.network.AsyncHttpRequest;
import se.bramelix.myheatpump.network.NetworkBinder;
import se.bramelix.myheatpump.network.WifiHelper;
import se.bramelix.myheatpump.network.WifiNetworkConnector;
import se.bramelix.myheatpump.network.WifiNetworkScanner;

/**
 * Help user to join a Bramelix box.
 */
public class ConfigBoxLoginFragment extends Fragment implements ConfigLoginDialog.Listener {
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request.
     */
    private static final int SCAN_REQUEST_CODE = 50;
    /**
     * Child indexes into config_boxlogin_viewflipper; each page method shows one of them with a
     * fade.
     */
    private static final int LOADING_PAGE = 0;
    private static final int SUGGESTION_PAGE = 1;
    private static final int NETWORK_LIST_PAGE = 2;
    private static final int NO_NETWORK_PAGE = 3;
    private static final int NO_PERMISSION_PAGE = 4;
    private static String TAG = "ConfigBoxLogin";
    private WifiNetworkScanner networkScanner;
    private NetworkAdapter networkAdapter;
    /**
     * SSID of the strongest box in the latest non-empty scan; it stays null until such a scan, and
     * the Yes button does nothing while it is null.
     */
    private String suggestedSSID;
    /**
     * Number of scan callbacks received; onResume rescans only when this is positive, so the
     * resume right after onViewCreated does not start a second scan.
     */
    private int scans = 0;

    public ConfigBoxLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.config_boxlogin_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fragment header
        TextView headerText = view.findViewById(R.id.header_text);
        headerText.setText(R.string.config_boxlogin_header);

        // Accept the suggested Bramelix box
        getView().findViewById(R.id.config_boxlogin_suggestion_answer_yes).setOnClickListener(
                (View v) -> {
                    onClickYes();
                });

        // Reject the suggestion and show the full list
        getView().findViewById(R.id.config_boxlogin_suggestion_answer_no).setOnClickListener(
                (View v) -> {
                    onClickNo();
                });

        // Pick the Bramelix box from a list
        RecyclerView boxList = view.findViewById(R.id.box_list);
        boxList.setLayoutManager(new LinearLayoutManager(getContext()));
        networkAdapter = new NetworkAdapter();
        boxList.setAdapter(networkAdapter);
        // The position indexes the adapter's current list, which each scan replaces.
        networkAdapter.setOnItemClickListener((int position, View v) -> {
            onClickNetwork(networkAdapter.getNetworks()
                    .get(position));
        });

        networkScanner = new WifiNetworkScanner(getContext());
        networkScanner.setListener((List<ScanResult> networks) -> {
            onNetworkScanDone(networks);
        });

        scanNetworks();
    }

    private void scanNetworks() {
        ViewFlipper flipper = getView().findViewById(R.id.config_boxlogin_viewflipper);
        flipper.setInAnimation(getContext(), R.anim.fade_in);
        flipper.setOutAnimation(getContext(), R.anim.fade_out);
        // The loading page stays up until a scan result or a permission outcome swaps it.
        flipper.setDisplayedChild(LOADING_PAGE);
        // Check for permission first for Android >= 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                networkScanner.startScanning();
            } else {
                networkScanner.stopScanning();
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, ConfigBoxLoginFragment.SCAN_REQUEST_CODE);
            }
        } else {
            networkScanner.startScanning();
        }
    }

    private void onNetworkScanDone(List<ScanResult> scanResults) {
        // Incremented for every scan callback, including ones that find no box.
        this.scans++;

        List<NetworkModel> networks = new ArrayList<>();
        for (ScanResult network : scanResults) {
            // Only networks whose SSID starts with "Bramelix_" are offered as boxes.
            if (network.SSID.startsWith("Bramelix_")) {
                networks.add(new NetworkModel(network.SSID, network.frequency, network.level));
            }
        }

        // With no boxes the no-network page is shown; the empty list still flows into
        // updateNetworkList, which clears the adapter and skips the suggestion, so that page stays
        // visible.
        if (networks.size() <= 0) {
            onNoNetworksFound();
        }

        // Sorts by descending signal level: with levels -40 and -70 dBm, the comparator returns -1
        // for (-40, -70), so -40 comes first and becomes the suggestion.
        Collections.sort(networks, (NetworkModel n1, NetworkModel n2) -> {
            if (n1.getLevel() < n2.getLevel()) {
                return 1;
            }
            if (n1.getLevel() > n2.getLevel()) {
                return -1;
            }
            return 0;
        });

        updateNetworkList(networks);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which occurs when the request is cancelled, is handled as a
        // denial and leads to the retry page.
        if (requestCode == SCAN_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            networkScanner.startScanning();
        } else {
            Log.i(TAG, "Denied permission to startScanning networks");
            onNoPermissions();
        }
    }

    private void updateNetworkList(List<NetworkModel> networks) {
        // The adapter's own list is edited in place and then the adapter is notified, so the click
        // handler reads the same entries that are shown.
        List<NetworkModel> currentNetworks = networkAdapter.getNetworks();
        currentNetworks.clear();
        currentNetworks.addAll(networks);
        networkAdapter.notifyDataSetChanged();
        if (!currentNetworks.isEmpty()) {
            this.suggestedSSID = currentNetworks.get(0).getSSID();
            suggestBramelixBox(this.suggestedSSID);
        }
        // Scanning stops after the first result, so each scanNetworks call yields one list update.
        networkScanner.stopScanning();
    }

    private void onNoPermissions() {
        ViewFlipper flipper = getView().findViewById(R.id.config_boxlogin_viewflipper);
        flipper.setInAnimation(getContext(), R.anim.fade_in);
        flipper.setOutAnimation(getContext(), R.anim.fade_out);
        flipper.setDisplayedChild(NO_PERMISSION_PAGE);
        // The button is looked up inside its own page because the no-network page uses the same
        // try_again_button id.
        Button continueButton = flipper.getChildAt(NO_PERMISSION_PAGE).findViewById(R.id.try_again_button);
        continueButton.setOnClickListener((View v) -> {
            scanNetworks();
        });
    }

    private void onNoNetworksFound() {
        ViewFlipper flipper = getView().findViewById(R.id.config_boxlogin_viewflipper);
        flipper.setInAnimation(getContext(), R.anim.fade_in);
        flipper.setOutAnimation(getContext(), R.anim.fade_out);
        flipper.setDisplayedChild(NO_NETWORK_PAGE);
        Button continueButton = flipper.getChildAt(NO_NETWORK_PAGE).findViewById(R.id.try_again_button);
        continueButton.setOnClickListener((View v) -> {
            scanNetworks();
        });
    }

    private void onClickNo() {
        ViewFlipper flipper = getView().findViewById(R.id.config_boxlogin_viewflipper);
        flipper.setInAnimation(getContext(), R.anim.fade_in);
        flipper.setOutAnimation(getContext(), R.anim.fade_out);
        flipper.setDisplayedChild(NETWORK_LIST_PAGE);
    }

    private void onClickYes() {
        if (this.suggestedSSID != null) {
            openLoginDialog(this.suggestedSSID);
        }
    }

    private void onClickNetwork(NetworkModel network) {
        openLoginDialog(network.getSSID());
    }

    /**
     * The dialog reports back through onClickConnect on this fragment.
     */
    private void openLoginDialog(String ssid) {
        new ConfigLoginDialog().setSSID(ssid)
                .setSecurityType(ConfigLoginDialog.SecurityType.PASSWORD)
                .onClickConnect(this)
                .show(getFragmentManager());
    }

    @Override
    public void onClickConnect(String ssid, String password) {
        ConfigActivity activity = (ConfigActivity) getActivity();

        // Indeterminate progress dialog; every success and error path below dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "Ansluter...", ssid, true);

        WifiNetworkConnector networkConnector = new WifiNetworkConnector(activity, 8);
        networkConnector.setListener(new WifiNetworkConnector.Listener() {

            @Override
            public void onSuccess(int networkId, String ssid) {
                // The uid request starts 5000 ms after joining; the TimerTask serves only as the
                // Runnable posted to the Handler.
                new Handler().postDelayed(new TimerTask() {
                    @Override
                    public void run() {
                        String url = "http://setup.device.example/dynamic/uid.json";
                        AsyncHttpRequest request = new AsyncHttpRequest(url, AsyncHttpRequest.Method.GET);
                        request.setListener(new AsyncHttpRequest.Listener() {
                            @Override
                            public void onSuccess(String result) {
                                Log.i(TAG, "Network response: " + result);
                                try {
                                    // Expects a JSON object with a string "uid"; bad JSON or a
                                    // missing key is only logged, and the box id is left unset.
                                    JSONObject json = new JSONObject(result);
                                    String id = json.getString("uid");
                                    activity.getSettings()
                                            .setBoxID(id);
                                } catch (JSONException ex) {
                                    Log.i(TAG, ex.getMessage());
                                }

                                // Reached whether or not the id was parsed, so the flow moves on
                                // with just the SSID and password.
                                progressDialog.dismiss();
                                // Proceed if parsing box id fails
                                activity.getSettings()
                                        .setBoxNetworkSSID(ssid)
                                        .setBoxNetworkPassword(password)
                                        .finish();
                            }

                            @Override
                            public void onError(int responseCode, Exception ex) {
                                Log.e(TAG, responseCode + " : " + ex.getMessage());
                                progressDialog.dismiss();
                                // The joined network is forgotten and the password dialog reopened
                                // with the communication error, so the user can retry with this
                                // fragment as listener again.
                                WifiHelper wifiHelper = new WifiHelper(getContext());
                                wifiHelper.forgetNetwork(ssid);
                                new ConfigLoginDialog().setSSID(ssid)
                                        .setSecurityType(ConfigLoginDialog.SecurityType.PASSWORD)
                                        .onClickConnect(ConfigBoxLoginFragment.this)
                                        .setErrorMessage(getString(R.string.config_boxlogin_error_communication))
                                        .show(getFragmentManager());
                            }
                        });

                        // The request runs inside the binder's block, which waits on request.get()
                        // until the request ends in success or error.
                        NetworkBinder binder = new NetworkBinder(getContext(), NetworkBinder.WIFI);
                        binder.execute(() -> {
                            request.execute();
                            try {
                                // Lock to network task until error or success
                                request.get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }, 5000);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, ex.getMessage());
                progressDialog.dismiss();
                // Same recovery as a failed request, except that the dialog shows the connection
                // error.
                WifiHelper wifiHelper = new WifiHelper(getContext());
                wifiHelper.forgetNetwork(ssid);
                new ConfigLoginDialog().setSSID(ssid)
                        .setSecurityType(ConfigLoginDialog.SecurityType.PASSWORD)
                        .onClickConnect(ConfigBoxLoginFragment.this)
                        .setErrorMessage(getString(R.string.config_boxlogin_error_connection))
                        .show(getFragmentManager());
            }
        });
        networkConnector.connect(ssid, password);
    }

    @Override
    public void onResume() {
        // A rescan happens only after at least one earlier scan, for example on returning from
        // system settings.
        if (this.scans > 0) {
            scanNetworks();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Scanning is stopped whenever the fragment leaves the foreground; onResume starts it
        // again.
        networkScanner.stopScanning();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        networkScanner.stopScanning();
        super.onDestroy();
    }

    private void suggestBramelixBox(String networkName) {
        // Writes the SSID into the suggestion page before switching to it.
        TextView suggestionTitle = getView().findViewById(R.id.config_boxlogin_suggestion_ssid);
        suggestionTitle.setText(networkName);
        ViewFlipper flipper = getView().findViewById(R.id.config_boxlogin_viewflipper);
        flipper.setInAnimation(getContext(), R.anim.fade_in);
        flipper.setOutAnimation(getContext(), R.anim.fade_out);
        flipper.setDisplayedChild(SUGGESTION_PAGE);
    }
}
