package com.lormevia.app.lormevia_app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Abstract base class for all LormeVia widget providers.
 *
 * Contract:
 *   - renderRemoteViews() is PURE: no ContentProvider, no Room reads, no side effects.
 *   - All data comes from [HomeWidgetSnapshotData] loaded via HomeWidgetStore.
 *   - Each provider supplies its own fallback size class.
 *
 * Bar widget options fallback:
 *   On devices that do NOT deliver valid appWidgetMinWidth/Height via AppWidgetManager.getAppWidgetOptions(),
 *   sizeClassFor() cannot detect bar mode at runtime and the provider's default size class is used.
 */
abstract class LormeViaBaseWidgetProvider : AppWidgetProvider() {

    // ---------------------------------------------------------------------------
    // Widget sizes — each provider class declares its own fallback size
    // ---------------------------------------------------------------------------

    /** Fallback size class used when the widget options report no dimensions. */
    protected abstract fun defaultSizeClass(): WidgetSizeClass

    // ---------------------------------------------------------------------------
    // Pure rendering — NO side effects, NO storage calls
    // ---------------------------------------------------------------------------

    /**
     * Build the [RemoteViews] for one widget instance.
     *
     * PURITY CONTRACT:
     * - Do NOT call ContentProvider
     * - Do NOT call App Group / SharedPreferences / file system
     * - Do NOT read from Room
     * - Use [snapshot] ONLY as pre-fetched input
     */
    protected abstract fun renderRemoteViews(
        context: Context,
        snapshot: HomeWidgetSnapshotData?,
        sizeClass: WidgetSizeClass,
    ): RemoteViews

    // ---------------------------------------------------------------------------
    // AppWidgetProvider overrides
    // ---------------------------------------------------------------------------

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Load the snapshot once and render every instance from it
        val data = HomeWidgetStore.loadSnapshot(context)
        for (appWidgetId in appWidgetIds) {
            // Each instance has its own try, so one failing render does not stop the remaining
            // widgets from updating.
            try {
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val sizeClass = sizeClassFor(options, defaultSizeClass())
                val views = renderRemoteViews(context, data, sizeClass)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update widget $appWidgetId in ${this::class.java.simpleName}", e)
            }
        }
    }

    override fun onEnabled(context: Context) {
        // First widget added — kick a platform refresh
        requestAllWidgetsUpdate(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: android.os.Bundle,
    ) {
        // Resize detected — re-render with new size class
        try {
            // Only this one instance changed, so the snapshot is loaded here for its single
            // render.
            val data = HomeWidgetStore.loadSnapshot(context)
            val sizeClass = sizeClassFor(newOptions, defaultSizeClass())
            val views = renderRemoteViews(context, data, sizeClass)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply options for widget $appWidgetId", e)
        }
    }

    // ---------------------------------------------------------------------------
    // Companion: safe PendingIntent / formatting utilities
    // ---------------------------------------------------------------------------

    companion object {
        const val TAG = "LormeViaWidget"

        // All LormeVia widget provider classes
        val ALL_PROVIDER_CLASSES: List<Class<out AppWidgetProvider>> = listOf(
            LormeViaHealthWidgetProvider::class.java,
            LormeViaHealthWidgetProviderWide::class.java,
            LormeViaHealthWidgetProviderLarge::class.java,
            LormeViaHealthWidgetProviderBar::class.java,
            LormeViaStepsWidgetProvider::class.java,
            LormeViaStepsWidgetProviderWide::class.java,
            LormeViaStepsWidgetProviderLarge::class.java,
            LormeViaStepsWidgetProviderBar::class.java,
            LormeViaSleepWidgetProvider::class.java,
            LormeViaSleepWidgetProviderWide::class.java,
            LormeViaSleepWidgetProviderLarge::class.java,
            LormeViaSleepWidgetProviderBar::class.java,
        )

        /**
         * Request an update on ALL LormeVia widget instances across all size variants.
         * Uses sendBroadcast with each provider's own class so that each instance
         * goes through its correct onUpdate path (and its own sizeClass fallback).
         * Providers without placed instances are skipped.
         *
         * DO NOT call from renderRemoteViews() or any rendering path.
         */
        fun requestAllWidgetsUpdate(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            for (cls in ALL_PROVIDER_CLASSES) {
                val ids = manager.getAppWidgetIds(ComponentName(context, cls))
                // Skipping classes with no placed instances avoids broadcasting an update with an
                // empty id array.
                if (ids.isEmpty()) continue
                // An explicit intent for this provider class delivers the update only to it, so
                // its own onUpdate applies its own default size class.
                val intent = Intent(context, cls).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                context.sendBroadcast(intent)
            }
        }

        /**
         * Resolve [WidgetSizeClass] from AppWidgetManager options bundle.
         *
         * On devices that do NOT report OPTION_APPWIDGET_MIN_WIDTH/HEIGHT,
         * sizeClassFor always returns [fallback] (caller's defaultSizeClass).
         * Bar widgets on those devices will render as the fallback variant.
         *
         * Thresholds (dp):
         *   width >= 200 and height >= 200        -> LARGE_4X4
         *   width >= 180 and height in 1..85      -> BAR_4X1
         *   width >= 180                          -> WIDE_4X2
         *   height in 1..85                       -> BAR_4X1
         *   otherwise                             -> COMPACT_2X2
         */
        fun sizeClassFor(
            options: android.os.Bundle?,
            fallback: WidgetSizeClass,
        ): WidgetSizeClass {
            val width = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
            val height = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 0
            // Missing keys read as 0, and a null bundle gives 0 too, so either falls back. One
            // positive dimension is enough to classify.
            if (width <= 0 && height <= 0) return fallback
            return when {
                width >= 200 && height >= 200 -> WidgetSizeClass.LARGE_4X4
                // Order matters: this bar test must come before the width-only WIDE check, so a
                // 250x70 dp widget becomes BAR_4X1, not WIDE_4X2.
                width >= 180 && height in 1..85 -> WidgetSizeClass.BAR_4X1
                width >= 180 -> WidgetSizeClass.WIDE_4X2
                // Height 0 is outside the bar range, so a 150x0 dp report gives COMPACT_2X2 and
                // 200x0 gives WIDE_4X2.
                height in 1..85 -> WidgetSizeClass.BAR_4X1
                else -> WidgetSizeClass.COMPACT_2X2
            }
        }

        /**
         * Create a FLAG_IMMUTABLE PendingIntent opening MainActivity with
         * FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP.
         * [requestCode] MUST be unique per KPI to avoid Intent.filterEquals collisions.
         */
        fun createPendingIntent(context: Context, requestCode: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from a non-activity context.
                // CLEAR_TOP closes activities above an existing MainActivity in the task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. These
            // intents are otherwise identical, so only requestCode keeps them apart.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /** Returns HH:mm local time string from epoch millis. Returns "" on failure. */
        fun formatTime(updatedAtMs: Long): String {
            // Non-positive timestamps are treated as never updated and show nothing.
            if (updatedAtMs <= 0L) return ""
            return try {
                // The formatter is built per call because SimpleDateFormat instances are not
                // thread-safe to share. HH gives 24-hour time, e.g. 14:05.
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(updatedAtMs))
            } catch (_: Exception) {
                ""
            }
        }

        /** Sleep hours as "7h 42m" / "7h". Returns "--" when undefined. */
        fun formatSleepHours(hours: Double): String {
            // Zero or negative hours are treated as undefined and render as the placeholder.
            if (hours <= 0) return "--"
            val whole = hours.toInt()
            // Minutes are truncated, not rounded: 7.7 h gives 42 m, so "7h 42m"; 7.999 h gives "7h
            // 59m".
            val mins = ((hours - whole) * 60).toInt()
            return if (mins > 0) "${whole}h ${mins}m" else "${whole}h"
        }

        /** Formats battery suffix like "73%" or "+73%" for charging. */
        fun formatBattery(snapshot: HomeWidgetSnapshotData?): String {
            // Empty when the snapshot is null, battery display is off, or the percent is unknown.
            if (snapshot == null || !snapshot.showBattery || snapshot.batteryPercent == null) return ""
            val prefix = if (snapshot.batteryCharging) "+" else ""
            return "$prefix${snapshot.batteryPercent}%"
        }
    }

    // ---------------------------------------------------------------------------
    // Size class enum
    // ---------------------------------------------------------------------------

    enum class WidgetSizeClass {
        COMPACT_2X2,
        WIDE_4X2,
        LARGE_4X4,
        BAR_4X1,
    }
}
