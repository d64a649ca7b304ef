// Stand-in for the app's native library, the Qt C++ program that is not in this repo: it answers
// NetworkExtension's two native callbacks by recording each one it gets.
package uk.co.melvorix.quickqremote;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Extends ShadowActivity because NetworkExtension is an Activity and its shadow has to fit
 * Robolectric's shadow chain.
 */
@Implements(NetworkExtension.class)
public class ShadowNetworkExtension extends ShadowActivity
{
    /**
     * Static and shared by all tests, so each test clears it first.
     */
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void wifiHotspotConfigured()
    {
        received.add("configured");
    }

    @Implementation
    protected static void configureWifiHotspotError(int result)
    {
        received.add("error " + result);
    }
}
