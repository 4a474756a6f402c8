/*
 * Wraps WifiManager for bookkeeping of saved networks, keyed by SSID. Saved configurations keep
 * SSIDs in double quotes, so each method quotes the plain SSID before comparing or saving it.
 * hasSavedNetwork and getNetworkId both scan getConfiguredNetworks. forgetNetwork and saveNetwork
 * combine them to choose between remove, update and add.
 */
package se.bramelix.myheatpump.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiHelper {
  private static String TAG = WifiHelper.class.getSimpleName();
  private WifiManager wifi;
  private Context context;

  public WifiHelper(Context context) {
    this.context = context;
    wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  public boolean isWifiEnabled() {
    return wifi.isWifiEnabled();
  }

  public void setWifiEnabled(boolean value) {
    wifi.setWifiEnabled(value);
  }

  public boolean forgetNetwork(String ssid) {
    // Returns true only when the network is found and removeNetwork succeeds. A missing SSID or an
    // id of -1 gives false.
    if (hasSavedNetwork(ssid)) {
      int netId = getNetworkId(ssid);

      if (netId != -1) {
        Log.i(TAG, "Network \"" + ssid + "\" is present, removing...");
        boolean networkRemoved = wifi.removeNetwork(netId);
        Log.i(TAG, networkRemoved ? "Network successfully removed" : "Failed to remove network");
        return networkRemoved;
      }
    }

    Log.i(TAG, "Network not present, no need to remove");

    return false;
  }

  public void saveNetwork(String ssid, String pw) {
    WifiConfiguration wifiConfig = new WifiConfiguration();

    // Quoting marks the SSID as text and the key as a passphrase, e.g. MyNet becomes "MyNet".
    wifiConfig.SSID = "\"" + ssid + "\"";
    wifiConfig.preSharedKey = "\"" + pw + "\"";

    boolean success;

    // An existing entry is updated in place by reusing its id. The outcome is only logged, so
    // callers confirm it through getNetworkId.
    if (hasSavedNetwork(ssid)) {
      Log.i(TAG, "Network \"" + ssid + "\" already present, updating...");
      wifiConfig.networkId = getNetworkId(ssid);

      success = wifi.updateNetwork(wifiConfig) != -1;

      Log.i(TAG, success ? "Network successfully updated" : "Failed to update network");
    } else {
      Log.i(TAG, "Network \"" + ssid + "\" not present, adding...");
      success = wifi.addNetwork(wifiConfig) != -1;

      Log.i(TAG, success ? "Network successfully added" : "Failed to add network");
    }
  }

  public boolean hasSavedNetwork(String ssid) {
    List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();

    // A null list is treated as having no saved networks.
    if (configuredNetworks == null)
      return false;

    String quoteSSID = "\"" + ssid + "\"";

    // Matching here is exact and case-sensitive, unlike in getNetworkId.
    for (WifiConfiguration config : configuredNetworks)
      if (config.SSID.equals(quoteSSID))
        return true;

    return false;
  }

  public int getCurrentNetworkId() {
    // Returns the id of the current connection as WifiInfo reports it.
    return wifi.getConnectionInfo().getNetworkId();
  }

  public int getNetworkId(String ssid) {
    List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
    String quoteSSID = "\"" + ssid + "\"";

    if (configuredNetworks == null)
      return -1;

    // Matching ignores case and the first match wins. -1 means no saved entry.
    for (WifiConfiguration config : configuredNetworks)
      if (config.SSID.equalsIgnoreCase(quoteSSID))
        return config.networkId;

    return -1;
  }
}
