// Stand-in for the Android support library's ActionBarActivity, which no registry here serves:
// a plain android.app.Activity, whose action bar the platform gives.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
