// Stand-in for androidx.core (Google Maven only): a small working replacement that hands on to the framework.
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;

/** Static helpers over {@link Window}; only the members this app calls. */
public final class WindowCompat {

    private WindowCompat() {
    }

    /**
     * With {@code false} the app draws behind the system bars (edge to edge) and handles the
     * insets itself; with {@code true} the decor view keeps the content clear of them.
     */
    @SuppressWarnings("deprecation")
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
            return;
        }
        View decor = window.getDecorView();
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(decorFitsSystemWindows
                ? visibility & ~layoutFlags
                : visibility | layoutFlags);
    }
}
