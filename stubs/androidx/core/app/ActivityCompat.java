// Stand-in for androidx.core (Google Maven only): a small working replacement that hands on to the framework.
package androidx.core.app;

import android.app.Activity;
import androidx.core.content.ContextCompat;

/**
 * Static helpers over {@link Activity}. Like the library class it extends ContextCompat, so
 * {@code ActivityCompat.checkSelfPermission} is ContextCompat's.
 */
public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    /** Asks for {@code permissions}; the answer comes to onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
