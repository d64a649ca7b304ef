/*
 * Tests NetworkExtension's static methods, using Robolectric shadows in place of Wi-Fi,
 * connectivity, location and broadcasts. Before each test the app is launched through
 * Example.launch and the shared record of native callbacks is cleared. Each test then shapes the
 * framework state and sometimes rewrites SDK_INT so that a pre-API-29 or pre-API-21 path is taken.
 * It then checks three things: return values, the callbacks recorded by ShadowNetworkExtension,
 * and the messages logged under the "NetworkExtension" tag.
 */
package uk.co.melvorix.quickqremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkExtensionTest
{
    private Activity activity;
    private ConnectivityManager connectivity;
    private WifiManager wifi;

    @Before
    public void launch() throws Exception
    {
        activity = Example.launch();
        connectivity = activity.getSystemService(ConnectivityManager.class);
        wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        // received is a static list, so without this clear, callbacks from an earlier test would
        // show up in the next one's assertions.
        ShadowNetworkExtension.received.clear();
    }

    private static void sdk(int version)
    {
        // This overwrites the static SDK_INT. The tests show that NetworkExtension reads it on
        // each call, so later calls take the branch for the chosen level, for example 28 for the
        // WifiManager path or 20 for the broadcast path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
    }

    private static List<String> log()
    {
        // Messages are kept in logging order so that a test can compare the exact sequence.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkExtension"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private void connectTo(String ssid, SupplicantState state)
    {
        // currentSSID reads this connection info. Both the SSID and the supplicant state are set,
        // because the state decides whether the SSID is reported at all.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A Wi-Fi network whose NetworkInfo carries the given extra info, offered to the requests. */
    private Network offerWifiNetwork(int netId, String extraInfo)
    {
        // The NetworkInfo registered for netId carries the SSID as extra info. The pre-API-29
        // callback reads it from there when the Network object built by Example for the same netId
        // arrives.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(netId), info);
        return Example.offerWifiNetwork(netId, null);
    }

    private void broadcast(NetworkInfo.DetailedState state, String extraInfo)
    {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(info).setExtraInfo(extraInfo);
        // This reaches any receiver registered for Wi-Fi state changes. Idling the looper delivers
        // it before the caller goes on.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherIntentStartsTheQtActivity()
    {
        assertTrue(activity instanceof NetworkExtension);
        // QtActivity's onCreate stored this activity in QtNative during launch.
        assertSame(activity, QtNative.activity());
    }

    @Test
    public void versionMatchesTheManifest() throws Exception
    {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The version code is compared as a long, matching getLongVersionCode.
        assertEquals(info.getLongVersionCode(), NetworkExtension.appVersionCode());
        assertEquals(info.versionName, NetworkExtension.appVersionName());
    }

    @Test
    public void wifiEnabledFollowsTheRadio()
    {
        wifi.setWifiEnabled(false);
        assertFalse(NetworkExtension.isWifiEnabled());
        wifi.setWifiEnabled(true);
        assertTrue(NetworkExtension.isWifiEnabled());
    }

    @Test
    public void locationEnabledNeedsAnEnabledProvider()
    {
        LocationManager location = activity.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        assertFalse(NetworkExtension.isLocationEnabled());
        shadowOf(location).setLocationEnabled(true);
        // Location turned off as before API 28: every provider off but the passive one.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The passive provider alone does not count as location being on.
        shadowOf(location).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        assertFalse(NetworkExtension.isLocationEnabled());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(NetworkExtension.isLocationEnabled());
        // With no activity the lookup throws, which counts as disabled.
        QtNative.setActivity(null);
        assertFalse(NetworkExtension.isLocationEnabled());
    }

    @Test
    public void locationSettingsOpenInANewTask()
    {
        NetworkExtension.gotoLocationSettings();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        // NEW_TASK is checked because a start that does not come from an activity's own context
        // needs it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void currentSsidOnlyOnceAssociationCompletes()
    {
        connectTo("Stage", SupplicantState.ASSOCIATING);
        // Before the COMPLETED state, the empty string is returned instead of the SSID.
        assertEquals("", NetworkExtension.currentSSID());
        connectTo("Stage", SupplicantState.COMPLETED);
        // The SSID comes back in quotes, as WifiInfo gives it.
        assertEquals("\"Stage\"", NetworkExtension.currentSSID());
    }

    @Test
    public void mobileDataNeedsACellularNetworkFromApi21()
    {
        // Robolectric starts with a cellular network (0) and a Wi-Fi one (1).
        assertTrue(NetworkExtension.hasMobileData());
        // Below API 21 the answer is false even though the cellular network is still there.
        sdk(20);
        assertFalse(NetworkExtension.hasMobileData());
        sdk(35);
        // Network 0 is the cellular one; with it gone, API 35 also answers false.
        shadowOf(connectivity).removeNetwork(ShadowNetwork.newInstance(0));
        assertFalse(NetworkExtension.hasMobileData());
    }

    @Test
    public void api29RequestBindsAndReportsOncePerAttempt()
    {
        // No sdk() call is made here, so the request-based path is taken.
        assertTrue(NetworkExtension.configureWifiHotspot("Stage", "secret123"));
        // Only the WPA2 network that the request specifies satisfies it, not an open one.
        Example.offerWifiNetwork(99, new WifiNetworkSpecifier.Builder().setSsid("Stage").build());
        // Nothing is reported while only the open network is around.
        assertEquals(Collections.emptyList(), ShadowNetworkExtension.received);
        Network hotspot = Example.offerWifiNetwork(100, new WifiNetworkSpecifier.Builder().setSsid("Stage").setWpa2Passphrase("secret123").build());
        // Example.offerWifiNetwork has already delivered onAvailable once. Delivering it again
        // adds nothing, which shows that success is reported only once per attempt. onUnavailable
        // is then recorded as "error 4".
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
        {
            callback.onAvailable(hotspot);
            callback.onUnavailable();
        }
        // onAvailable bound the whole process to the hotspot network.
        assertEquals(hotspot, connectivity.getBoundNetworkForProcess());
        assertEquals(Arrays.asList("configured", "error 4"), ShadowNetworkExtension.received);
    }

    @Test
    public void dropWifiConnectionReleasesTheApi29Request()
    {
        // As in a new process, before any request.
        ReflectionHelpers.setStaticField(NetworkExtension.class, "networkCallback", null);
        // With no callback registered, false is returned.
        assertFalse(NetworkExtension.dropWifiConnection());
        NetworkExtension.configureWifiHotspot("Stage", "secret123");
        assertTrue(NetworkExtension.dropWifiConnection());
        // Dropping unregisters the callback from ConnectivityManager.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // Released once, so a second call has nothing to release.
        assertFalse(NetworkExtension.dropWifiConnection());
    }

    @Test
    public void preApi29AddsOrReusesTheQuotedConfiguration()
    {
        sdk(28);
        assertTrue(NetworkExtension.configureWifiHotspot("Stage", "secret123"));
        // The first call adds the configuration and the second finds and reuses it by SSID, so the
        // log shows one addNetwork and two rounds of enableNetwork. Exactly one network is
        // configured.
        assertTrue(NetworkExtension.configureWifiHotspotPreAPI29("Stage", "secret123"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
        int netId = wifi.getConfiguredNetworks().get(0).networkId;
        // SSID and passphrase are both stored wrapped in double quotes.
        assertEquals("\"Stage\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret123\"", shadowOf(wifi).getWifiConfiguration(netId).preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));
        assertEquals(Arrays.asList("addNetwork Stage " + netId, "enableNetwork " + netId, "enableNetwork succeeded " + netId,
                "enableNetwork " + netId, "enableNetwork succeeded " + netId), log());

        shadowOf(wifi).setAddNetworkFailure();
        // "Other" is not configured yet, so addNetwork is attempted. The shadow makes it fail, and
        // the method returns false.
        assertFalse(NetworkExtension.configureWifiHotspotPreAPI29("Other", "secret123"));
    }

    @Test
    public void preApi29BindsOnlyToTheRequiredSsid()
    {
        sdk(28);
        NetworkExtension.configureWifiHotspotPreAPI29("Stage", "secret123");
        connectivity.bindProcessToNetwork(ShadowNetwork.newInstance(1));
        offerWifiNetwork(99, "\"Other\"");
        // A Wi-Fi network with another SSID clears the earlier binding to network 1 instead of
        // binding to itself, and nothing is reported.
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals(Collections.emptyList(), ShadowNetworkExtension.received);

        // From API 28 a null extra info falls back to the current SSID.
        connectTo("Stage", SupplicantState.COMPLETED);
        assertEquals(offerWifiNetwork(100, null), connectivity.getBoundNetworkForProcess());
        // The matching network is bound and reported once.
        assertEquals(Collections.singletonList("configured"), ShadowNetworkExtension.received);
        assertEquals(offerWifiNetwork(101, "\"Stage\""), connectivity.getBoundNetworkForProcess());
        // A second matching network takes over the binding but does not report again.
        assertEquals(Collections.singletonList("configured"), ShadowNetworkExtension.received);

        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
        {
            callback.onUnavailable();
        }
        // onUnavailable on the pre-API-29 callback is also reported as "error 4".
        assertEquals(Arrays.asList("configured", "error 4"), ShadowNetworkExtension.received);
    }

    @Test
    public void wifiStateBroadcastsUntilCleanedUp()
    {
        // API 20 is below 21, so success has to come from the state broadcast rather than a
        // network callback.
        sdk(20);
        NetworkExtension.configureWifiHotspotPreAPI29("Stage", "secret123");
        broadcast(NetworkInfo.DetailedState.CONNECTED, "\"Other\"");
        // A connected broadcast for another SSID is ignored.
        assertEquals(Collections.emptyList(), ShadowNetworkExtension.received);
        // Below API 21 the broadcast is where success is reported.
        broadcast(NetworkInfo.DetailedState.CONNECTED, "\"Stage\"");
        broadcast(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertEquals(Collections.singletonList("configured"), ShadowNetworkExtension.received);
        // DISCONNECTED is only logged; it adds no callback.
        assertTrue(log().contains("DISCONNECTED"));

        NetworkExtension.cleanupConfigureWifiHotspot();
        // A second cleanup must not throw, so cleanup is allowed to run when there is nothing left
        // to unregister.
        NetworkExtension.cleanupConfigureWifiHotspot();
        ShadowLog.clear();
        broadcast(NetworkInfo.DetailedState.DISCONNECTED, null);
        // After cleanup no receiver is left, so the broadcast logs nothing.
        assertEquals(Collections.emptyList(), log());
    }
}
