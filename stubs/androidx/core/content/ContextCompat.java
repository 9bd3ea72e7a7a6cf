// Stand-in for androidx.core (Google Maven only): a small working replacement that hands on to the framework.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Static helpers over {@link Context}; only the members this app calls. */
public class ContextCompat {

    /** The receiver can get broadcasts from other apps. Same value as the framework flag. */
    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;

    protected ContextCompat() {
    }

    /** Whether this process holds {@code permission}: PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkSelfPermission(permission);
    }

    /** Starts a service that promises to call startForeground soon. */
    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    /**
     * Registers {@code receiver}. {@code flags} must carry exactly one of RECEIVER_EXPORTED and
     * RECEIVER_NOT_EXPORTED; before Android 13 the platform knows neither, so they are dropped.
     */
    public static Intent registerReceiver(
            Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        boolean exported = (flags & Context.RECEIVER_EXPORTED) != 0;
        boolean notExported = (flags & Context.RECEIVER_NOT_EXPORTED) != 0;
        if (exported == notExported) {
            throw new IllegalArgumentException(
                    "One of RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is required");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(
                receiver, filter, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }
}
