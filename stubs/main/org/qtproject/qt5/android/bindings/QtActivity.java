// Stand-in for the Qt activity of the game's engine: the real one loads the game's native libraries and
// hands the window to Qt; here it is a plain Activity that the app's activity extends.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
