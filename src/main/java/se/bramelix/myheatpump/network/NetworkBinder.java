/*
 * Binds the whole app process to a chosen network so that new sockets use it, on Lollipop and
 * newer. The constructor turns a bit mask of transport flags into a NetworkRequest. start and stop
 * bind or clear the process default network. execute waits for a matching network, binds to it,
 * runs a task and unbinds. connectedNetwork tracks the current binding, so each new binding first
 * clears the old one.
 */
package se.bramelix.myheatpump.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class NetworkBinder {
  private static String TAG = NetworkBinder.class.getSimpleName();

  /**
   * Each flag is a distinct bit and flags may be ORed together, e.g. WIFI | CELLULAR = 17.
   */
  public static final int CELLULAR = 1;
  public static final int WIFI = 16;
  public static final int BLUETOOTH = 256;
  public static final int ETHERNET = 4096;
  public static final int VPN = 65536;

  private ConnectivityManager connection;
  private int networkType;
  private NetworkRequest request;
  private Context context;
  private Network connectedNetwork;
  private boolean hasRun = false;

  public NetworkBinder(Context context, int type) {
    this.connection = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.context = context;
    this.networkType = type;
    initialize();
  }

  private void initialize() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
      // Requested networks must offer internet access and must not be restricted.
      requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

      // Each set bit adds its transport, so 17 adds both Wi-Fi and cellular and a network with any
      // of them matches. A mask with no known bit adds no transport.
      if((networkType & WIFI) != 0)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      if((networkType & ETHERNET) != 0)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
      if((networkType & CELLULAR) != 0)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
      if((networkType & BLUETOOTH) != 0)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
      if((networkType & VPN) != 0)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);

      this.request = requestBuilder.build();
    }
  }

  public NetworkBinder start() {
    // On M and newer the current active network is bound. On Lollipop the first connected entry of
    // getAllNetworks is bound. Below Lollipop nothing happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      start(connection.getActiveNetwork());
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      for (final Network network : connection.getAllNetworks()) {
        final NetworkInfo info = connection.getNetworkInfo(network);
        if(info.isConnected()) {
          start(network);
          break;
        }
      }
    }

    return this;
  }

  private NetworkBinder start(Network network) {
    // connectedNetwork is cleared before stop is called, so stop does not find it again and the
    // nested call ends after one level.
    if(connectedNetwork != null) {
      Network tmpNetwork = connectedNetwork;
      connectedNetwork = null;
      stop(tmpNetwork);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Log.d(TAG, "Binding network " + network);
      // Binding the process affects every new socket the app opens, not only those opened through
      // this class.
      connection.bindProcessToNetwork(network);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Log.d(TAG, "Binding network " + network.toString());
      ConnectivityManager.setProcessDefaultNetwork(network);
    }

    connectedNetwork = network;

    return this;
  }

  public NetworkBinder stop() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      stop(connection.getActiveNetwork());
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      for (final Network network : connection.getAllNetworks()) {
        final NetworkInfo info = connection.getNetworkInfo(network);
        if(info.isConnected()) {
          stop(network);
          break;
        }
      }
    }

    return this;
  }

  /**
   * Whatever network is passed, the process default is reset to null, and any tracked network is
   * dropped first.
   */
  private NetworkBinder stop(Network network) {
    if(connectedNetwork != null) {
      Network tmpNetwork = connectedNetwork;
      connectedNetwork = null;
      stop(tmpNetwork);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      connection.bindProcessToNetwork(null);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ConnectivityManager.setProcessDefaultNetwork(null);
    }

    return this;
  }

  public void execute(final Runnable runnable) {
    // Drops any binding made by start, so the task runs only on the network the callback delivers.
    if(connectedNetwork != null)
      stop(connectedNetwork);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      connection.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          // hasRun belongs to the binder and is never reset, so only the first onAvailable over
          // this instance's lifetime runs a task.
          if(!hasRun) {
            hasRun = true;
          } else {
            Log.e(TAG, "Network callback tried to run more than once");
            return;
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unregistering first stops further callbacks. The task then runs synchronously on the
            // callback's thread, between binding and unbinding.
            connection.unregisterNetworkCallback(this);
            start(network);
            runnable.run();
            stop(network);
          }
        }
      });
    } else {
      // Before Lollipop the task runs at once on the calling thread, with no binding.
      runnable.run();
    }
  }
}
