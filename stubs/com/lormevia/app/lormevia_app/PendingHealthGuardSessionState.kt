// TEMPORARY stand-in, not a library: HealthGuardSessionState.kt (first commit) stays out of the build until the
// notification/reminder classes it calls are in (issue 3). NightSoundAutoSchedule reads only these two flags, which
// the Dart side writes to FlutterSharedPreferences; this reads the same keys. Delete this file when
// HealthGuardSessionState.kt enters the build (the two then clash as duplicate classes).
package com.lormevia.app.lormevia_app

import android.content.Context

internal object HealthGuardSessionState {
    fun isActivitySleepOnly(context: Context): Boolean = context.applicationContext
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getBoolean("flutter.account.activity_sleep_only", false)

    fun isActive(context: Context): Boolean = context.applicationContext
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getBoolean("flutter.health.guard.session_active", false)
}
