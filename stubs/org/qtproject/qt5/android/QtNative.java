// Stand-in for Qt for Android's QtNative, which no registry serves: only the members that this
// app calls. It holds the running Qt activity; the real class also loads and drives the Qt program.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_activity = null;

    public static Activity activity()
    {
        return m_activity;
    }

    public static void setActivity(Activity activity)
    {
        m_activity = activity;
    }
}
