// Stand-in for Qt for Android's QtActivity, which no registry serves. Its onCreate hands the
// activity to QtNative; the real one would load the Qt libraries and the app's native library
// there, and this one loads none.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
