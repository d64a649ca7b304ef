/*
 * Joins a Wi-Fi access point by SSID and passphrase for the native side of a Qt app, and reports
 * the result through two native callbacks: wifiHotspotConfigured on success and
 * configureWifiHotspotError with a numeric code on failure. configureWifiHotspot picks a path by
 * API level. On Android 10 and later it files a NetworkRequest with a WifiNetworkSpecifier. Below
 * that it reuses or adds a saved WifiConfiguration, enables it, listens for network state
 * broadcasts and, from Lollipop on, also requests a Wi-Fi network and binds the process to it.
 * Static fields hold the target SSID, the ConnectivityManager, the active callback and a
 * configured flag that keeps success from being reported twice in one attempt; the other helpers
 * report Wi-Fi, location and cellular state, open location settings and return fixed version
 * values.
 */
package uk.co.melvorix.quickqremote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.qtproject.qt5.android.QtNative;

/**
 * Every helper is static and reaches the running activity through QtNative.activity(), so each
 * call needs that activity to exist; the empty constructor leaves all setup to QtActivity.
 */
public class NetworkExtension extends org.qtproject.qt5.android.bindings.QtActivity
{
    public NetworkExtension()
    {

    }
    /**
     * Being static, this one receiver object is registered by each pre-Android-10 attempt and
     * removed again by cleanupConfigureWifiHotspot.
     */
    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // The detailed state of the NetworkInfo carried in the broadcast decides which
                // branch runs.
                NetworkInfo wi = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                switch (wi.getDetailedState())
                {
                    //Device completed a configurationphase and attempted to enableNetwork in the supplicant. It is now ready for use.
                    //May be connected to the wrong network
                    case CONNECTED:

                        LogDebug("CONNECTED " + NetworkExtension.currentSSID() );
                        // The extra info holds the SSID, possibly in double quotes, so the quotes
                        // are stripped before comparing with the unquoted requiredSsid; for
                        // example "\"Cam\"" becomes Cam and matches a requiredSsid of Cam.
                        String networkSSID = wi.getExtraInfo();
                        if (networkSSID != null && networkSSID.length() > 0 && NetworkExtension.requiredSsid.equals(networkSSID.replace("\"", ""))) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                //On newer versions we wait until we've got the network that we want.
                                if(!NetworkExtension.configured)
                                {
                                    // Setting the flag before the callback means repeated
                                    // CONNECTED broadcasts in one attempt report success only
                                    // once; configureWifiHotspotPreAPI29 clears it for each new
                                    // attempt.
                                    NetworkExtension.configured = true;
                                    NetworkExtension.wifiHotspotConfigured();
                                }
                            }
                        }
                        break;
                    case DISCONNECTED:
                        LogDebug("DISCONNECTED");
                        if(NetworkExtension.nonCurrentManualNetwork)
                        {
                            NetworkExtension.configureWifiHotspotError(5);
                        }
                        break;
                    default:
                        LogDebug("NETWORK_STATE_CHANGED_ACTION " + wi.getState() + " " + wi.getDetailedState() + " " + wi.getExtraInfo() + NetworkExtension.currentSSID());
                }
            }
        }
    };

    /**
     * Unregistering releases the request, after which the system may drop the network. Returns
     * false when no request has been made since the last drop.
     */
    public static boolean dropWifiConnection() {
        // Both fields are set by configureWifiHotspotAPI29 or requestNetworkAndBind. Nulling the
        // callback afterwards stops a second call from unregistering the same callback, which
        // ConnectivityManager rejects with an exception.
        if(NetworkExtension.connectivityManager != null && NetworkExtension.networkCallback != null)
        {
            NetworkExtension.connectivityManager.unregisterNetworkCallback(NetworkExtension.networkCallback);
            NetworkExtension.networkCallback = null;
            return true;
        }
        return false;
    }
    public static String currentSSID()
    {
        WifiManager wifiManager = (WifiManager)QtNative.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = "";

        // Only a finished supplicant handshake counts, so while associating or scanning the result
        // stays the initial empty string; a returned SSID may still carry double quotes, which
        // callers strip.
        if(wifiManager.getConnectionInfo().getSupplicantState()== SupplicantState.COMPLETED)
        {
            ssid = wifiManager.getConnectionInfo().getSSID();
        }
        return ssid;

    }

    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager)QtNative.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();

    }

    /**
     * Location counts as enabled when at least one provider other than the passive one, which is
     * always enabled, is enabled. Any exception is treated as disabled.
     */
    public static boolean isLocationEnabled() {
        boolean locationEnabled = false;
        try {
            Activity activity = QtNative.activity();
            LocationManager lm = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // Passing true limits the list to enabled providers.
            List<String> providers = lm.getProviders(true);
            providers.remove(LocationManager.PASSIVE_PROVIDER);
            locationEnabled = providers.size() != 0;
        } catch (Exception ex) {
            locationEnabled = false;
            ex.printStackTrace();
        }

        return locationEnabled;
    }
    public static void gotoLocationSettings() {
        Context context = QtNative.activity().getApplicationContext();
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started from the application context, so it needs its own task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static boolean hasMobileData()
    {
        boolean hasMobileData = false;
        // Below Lollipop no network is checked and the result stays false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = manager.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(networks[i]);
                // Capabilities can be null for a network that went away after getAllNetworks
                // returned, so such entries are skipped; a single cellular network is enough for
                // true.
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    hasMobileData = true;
            }
        }
        return hasMobileData;
    }


    /**
     * Implemented in native code; apart from the boolean returned by configureWifiHotspot, these
     * are the only way the outcome of an attempt reaches the native side, and each callback may
     * fire well after that call has returned.
     */
    public static native void configureWifiHotspotError(int result);
    public static native void wifiHotspotConfigured();

    /**
     * Cleared at the start of each configure attempt and set once success has been reported.
     */
    private static boolean configured = false;
    /**
     * unregisterReceiver throws when the receiver is not registered, for example after the Android
     * 10 path, which never registers it; the empty catch turns that into a silent no-op.
     */
    public static void cleanupConfigureWifiHotspot()
    {
        try{
            if(broadcastReceiver != null) {
                Activity activity = QtNative.activity();
                activity.unregisterReceiver(broadcastReceiver);
            }

        }catch(Exception e){
        }
    }
    /**
     * On Android 10 and later true only means the request was filed; below that it means
     * enableNetwork succeeded. In both cases the final result arrives through the native
     * callbacks.
     */
    public static boolean configureWifiHotspot(String requiredSsid, String passphrase)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return configureWifiHotspotAPI29(requiredSsid, passphrase);
        }else{
            return configureWifiHotspotPreAPI29(requiredSsid, passphrase);
        }
    }

    private static ConnectivityManager.NetworkCallback networkCallback = null;
    private static ConnectivityManager connectivityManager = null;
    /**
     * Removing the internet capability lets an access point with no internet connection still
     * satisfy the request, and the specifier limits the match to this SSID and WPA2 passphrase.
     */
    public static boolean configureWifiHotspotAPI29(String requiredSsid, String passphrase)
    {
        configured = false;
        WifiNetworkSpecifier networkSpecifier =  new WifiNetworkSpecifier.Builder()
                .setSsid(requiredSsid)
                .setWpa2Passphrase(passphrase)
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(networkSpecifier)
                .build();

        connectivityManager = (ConnectivityManager) QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Clearing any earlier binding first means that when this bind fails the process
                // is left unbound rather than tied to a previous network.
                connectivityManager.bindProcessToNetwork(null);
                if(connectivityManager.bindProcessToNetwork(network))
                {
                    if (!configured) {
                        configured = true;
                        NetworkExtension.wifiHotspotConfigured();
                    }
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // Error code 4 is sent when the system reports that the request cannot be met.
                NetworkExtension.configureWifiHotspotError(4);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);

        // Returns as soon as the request is filed; success or failure comes later through the
        // callback.
        return true;
    }
    
    
    private static boolean nonCurrentManualNetwork = false;
    public static boolean configureWifiHotspotPreAPI29(String requestedSSID, String passcode)
    {
        boolean result = false;
        // Kept unquoted for the comparisons in the receiver and in requestNetworkAndBind's
        // callback.
        NetworkExtension.requiredSsid = requestedSSID;
        Activity activity = QtNative.activity();
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered before enableNetwork so the CONNECTED broadcast for this attempt is not
        // missed.
        activity.registerReceiver(broadcastReceiver, intentFilter);

        int netId = -1;
        // WifiConfiguration expects text SSIDs and passphrases in double quotes, so Cam becomes
        // "\"Cam\"" both for lookup and for a new entry.
        String requiredSsid = String.format("\"%s\"", requestedSSID);
        String requiredPsk = String.format("\"%s\"", passcode);
        List<WifiConfiguration> configNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configNetworks)
        {
            // The first saved entry with this SSID is reused as it is, so in that case the
            // passcode argument is not applied.
            if(config.SSID != null && config.SSID.equals(requiredSsid)) {

                netId = config.networkId;
                break;
            }

        }


        // -1 means no saved entry was found; addNetwork also returns -1 on failure, so the next
        // check covers both cases.
        if(netId == -1)
        {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = requiredSsid;
            conf.preSharedKey = requiredPsk;
            netId = wifiManager.addNetwork(conf);
            LogDebug("addNetwork " + requestedSSID + " " + netId);
        }

        if(netId != -1)
        {
            configured = false;
            LogDebug("enableNetwork " + netId);
            // Passing true asks the system to connect to this network and disable the others.
            result = wifiManager.enableNetwork(netId,true);
            if(result) {
                // From Lollipop on, success is reported from the network callback instead of the
                // broadcast receiver.
                requestNetworkAndBind();
                LogDebug("enableNetwork succeeded " + netId);
            }
            else {
                LogDebug("enableNetwork failed " + netId);
            }
        }
        return result;
    }

    private static String requiredSsid;
    /**
     * Asks for any Wi-Fi network without requiring internet, because the request carries no SSID;
     * the callback itself checks whether the available network is the target and binds the process
     * only then.
     */
    private static void requestNetworkAndBind()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager = (ConnectivityManager) QtNative.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder;
            builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            NetworkRequest networkRequest = builder.build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onUnavailable() {
                    super.onUnavailable();

                    NetworkExtension.configureWifiHotspotError(4);
                }

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if(networkInfo != null) {
                        //NetworkCallback.onAvailable callback happens as soon as the wifi connection is established but before you've declared
                        //the ssid that you want to connect to.
                        //The ssid you're connected to seems to come later in CONNECTED and then only if it's SSID you want to connect to.
                        String networkSSID = networkInfo.getExtraInfo();
                        // Matches when the stripped extra info equals requiredSsid, or, from
                        // Android P on when the extra info is null, when the current SSID does;
                        // for example a null extra with currentSSID "\"Cam\"" still matches Cam.
                        if((networkSSID != null && networkSSID.length() > 0 && NetworkExtension.requiredSsid.equals(networkSSID.replace("\"", ""))) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && networkSSID == null && NetworkExtension.requiredSsid.equals(NetworkExtension.currentSSID().replace("\"", ""))))
                        {
                            // bindProcessToNetwork exists from Marshmallow on; older releases use
                            // the static setProcessDefaultNetwork.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                // Clearing first means a failed bind leaves the process unbound
                                // rather than tied to an earlier network.
                                connectivityManager.bindProcessToNetwork(null);
                                if (connectivityManager.bindProcessToNetwork(network)) {
                                    LogDebug("Bind succeeded. Bound to " + connectivityManager.getBoundNetworkForProcess());
                                }
                            }else{
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            if(!configured)
                            {
                                configured = true;
                                NetworkExtension.wifiHotspotConfigured();
                            }
                        }
                        else {
                            // Any other Wi-Fi network unbinds the process so its traffic returns
                            // to the system default network.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                connectivityManager.bindProcessToNetwork(null);
                            }else{
                                ConnectivityManager.setProcessDefaultNetwork(null);
                            }
                        }
                    }
                }
            };
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }
    }

    private static void LogDebug(String s)
    {
        // Every message uses the tag NetworkExtension.
        Log.d("NetworkExtension", s);
    }
    public static int appVersionCode()
    {
        // A hard-coded constant, not read from the installed package information.
        return 107;
    }
    public static String appVersionName()
    {
        return "6.3.2";
    }

};
