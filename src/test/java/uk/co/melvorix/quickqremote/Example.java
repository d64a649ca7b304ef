// The start: the hosts' part and no more. Android (Robolectric) launches the app through its
// launcher intent; then, as the Qt program would, this calls NetworkExtension's static methods,
// stands in for the hotspot and prints what the native side (ShadowNetworkExtension) received.
package uk.co.melvorix.quickqremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs under Robolectric so that the Android calls below reach its shadows. The run test prints
 * values and asserts nothing. launch and offerWifiNetwork are static so that NetworkExtensionTest
 * can reuse them.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /** Launches the activity that the package's launcher intent names, as Android does. */
    static Activity launch() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the app's manifest, so the test follows whichever
        // activity the manifest marks as the launcher rather than naming a class itself.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume. onCreate therefore runs
        // before this returns, which is where QtActivity hands the activity to QtNative for
        // NetworkExtension's static methods to use.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Stands in for a device's hotspot: a Wi-Fi network without internet access, made available
     * to every registered network request that it satisfies.
     */
    static Network offerWifiNetwork(int netId, NetworkSpecifier specifier)
    {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // netId is the network's identity. A second Network built with the same netId stands for
        // the same network, which NetworkExtensionTest relies on.
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // These four capabilities, together with Wi-Fi transport, are what a request has to find
        // in the network. NET_CAPABILITY_INTERNET is left off on purpose, so a request that still
        // asks for internet access will not be satisfied.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        // The specifier must match the request's own specifier. With the same SSID but no
        // passphrase, an open network does not satisfy a WPA2 request.
        shadowOf(capabilities).setNetworkSpecifier(specifier);
        // Without this, the shadow only stores the capabilities and never calls the registered
        // callbacks.
        shadowOf(manager).setNetworkCallbacksEnabled(true);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        // Callbacks are posted to the main looper. Idling it runs onAvailable and the rest before
        // the network is returned, so the caller can inspect their effects at once.
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }

    @Test
    public void run() throws Exception
    {
        Activity activity = launch();
        System.out.println("launched: " + activity.getClass().getName());
        System.out.println("isWifiEnabled: " + NetworkExtension.isWifiEnabled());
        System.out.println("isLocationEnabled: " + NetworkExtension.isLocationEnabled());
        System.out.println("hasMobileData: " + NetworkExtension.hasMobileData());
        System.out.println("currentSSID: " + NetworkExtension.currentSSID());
        System.out.println("version: " + NetworkExtension.appVersionName() + " (" + NetworkExtension.appVersionCode() + ")");

        // Either value can be overridden with -Dssid=… or -Dpassphrase=… on the test JVM.
        String ssid = System.getProperty("ssid", "Stage");
        String passphrase = System.getProperty("passphrase", "secret123");
        System.out.println("configureWifiHotspot(" + ssid + "): " + NetworkExtension.configureWifiHotspot(ssid, passphrase));
        // The same SSID and passphrase are passed here so that this network satisfies the request
        // configureWifiHotspot has just registered.
        Network hotspot = offerWifiNetwork(100, new WifiNetworkSpecifier.Builder()
                .setSsid(ssid).setWpa2Passphrase(passphrase).build());
        System.out.println("hotspot network: " + hotspot);
        System.out.println("native side received: " + ShadowNetworkExtension.received);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // A non-null value here shows that the onAvailable handling bound the process to the
        // hotspot.
        System.out.println("process bound to: " + manager.getBoundNetworkForProcess());
        System.out.println("dropWifiConnection: " + NetworkExtension.dropWifiConnection());
    }
}
