/*
 * Renders the health widget's RemoteViews for four size classes. It picks a layout from the size
 * class, makes the whole root clickable, and then does one of two things: it writes placeholder
 * text when no snapshot exists, or it copies the snapshot's device header and metrics in. The
 * header fields (device name, status, battery, update time) are written on both paths, and the
 * device image is set only when a snapshot exists. Each size class branch writes its own set of
 * metric view ids. The Bar, Wide and Large subclasses only change defaultSizeClass and reuse this
 * rendering unchanged.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.widget.RemoteViews

import com.caltetro.lifering.R

import com.lormevia.app.lormevia_app.LormeViaBaseWidgetProvider.WidgetSizeClass

/**
 * Open so the size variants can subclass it; without an override it reports COMPACT_2X2 from
 * defaultSizeClass.
 */
open class LormeViaHealthWidgetProvider : LormeViaBaseWidgetProvider() {

    override fun defaultSizeClass() = WidgetSizeClass.COMPACT_2X2

    /**
     * Builds a fresh RemoteViews on every call. With no snapshot, each size returns early once its
     * own slots are written. With a snapshot, all sizes share the header code and then reach the
     * single return at the end.
     */
    override fun renderRemoteViews(
        context: Context,
        snapshot: HomeWidgetSnapshotData?,
        sizeClass: WidgetSizeClass,
    ): RemoteViews {
        // The when is exhaustive over the enum, so adding a WidgetSizeClass constant stops
        // compilation here until it is given a layout.
        val layoutId = when (sizeClass) {
            WidgetSizeClass.BAR_4X1 -> R.layout.widget_health_bar
            WidgetSizeClass.COMPACT_2X2 -> R.layout.widget_health
            WidgetSizeClass.WIDE_4X2 -> R.layout.widget_health_wide
            WidgetSizeClass.LARGE_4X4 -> R.layout.widget_health_large
        }
        val views = RemoteViews(context.packageName, layoutId)
        // The app name stands in for the device name when there is no snapshot, and also when the
        // snapshot's name is blank.
        val fallbackDeviceName = context.getString(R.string.app_name)
        val placeholderTitle = context.getString(R.string.widget_placeholder)

        // Attached before the null check, so the placeholder widget is clickable too.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            createPendingIntent(context, 1001),
        )

        // No data yet: the status detail, battery and update time are blanked, and each size fills
        // its metric slots with "--". COMPACT_2X2 matches none of the three checks below and falls
        // through to the hero block at the end.
        if (snapshot == null) {
            views.setTextViewText(R.id.widget_device_name, fallbackDeviceName)
            views.setTextViewText(R.id.widget_status_title, placeholderTitle)
            views.setTextViewText(R.id.widget_status_detail, "")
            views.setTextViewText(R.id.widget_battery, "")
            views.setTextViewText(R.id.widget_updated_at, "")

            if (sizeClass == WidgetSizeClass.LARGE_4X4) {
                views.setTextViewText(R.id.widget_hr_value, "--")
                views.setTextViewText(R.id.widget_spo2_badge, "--")
                views.setTextViewText(R.id.widget_stress_hint, "体征监测中")
                views.setTextViewText(R.id.widget_steps_value, "--")
                views.setTextViewText(R.id.widget_steps_rate_badge, "--")
                // The progress bars are reset to 0 of 100 with indeterminate off, so an empty
                // widget shows empty bars.
                views.setProgressBar(R.id.widget_steps_progress, 100, 0, false)
                views.setTextViewText(R.id.widget_steps_sub, "暂无运动数据")
                views.setTextViewText(R.id.widget_sleep_value, "--")
                views.setTextViewText(R.id.widget_sleep_score_badge, "--")
                views.setProgressBar(R.id.widget_sleep_progress, 100, 0, false)
                views.setTextViewText(R.id.widget_sleep_sub, "昨晚暂无睡眠记录")
                return views
            }

            if (sizeClass == WidgetSizeClass.WIDE_4X2) {
                views.setTextViewText(R.id.widget_metric_1_label, "心率")
                views.setTextViewText(R.id.widget_metric_1_value, "--")
                views.setTextViewText(R.id.widget_metric_2_label, "血氧")
                views.setTextViewText(R.id.widget_metric_2_value, "--")
                views.setTextViewText(R.id.widget_metric_3_label, "步数")
                views.setTextViewText(R.id.widget_metric_3_value, "--")
                views.setTextViewText(R.id.widget_metric_4_label, "睡眠")
                views.setTextViewText(R.id.widget_metric_4_value, "--")
                return views
            }

            if (sizeClass == WidgetSizeClass.BAR_4X1) {
                views.setTextViewText(R.id.widget_bar_hr, "--")
                views.setTextViewText(R.id.widget_bar_steps, "--")
                views.setTextViewText(R.id.widget_bar_sleep, "--")
                return views
            }

            // Reached only for COMPACT_2X2, because the other three sizes returned above.
            views.setTextViewText(R.id.widget_hero_label, "生命戒指")
            views.setTextViewText(R.id.widget_hero_value, "--")
            views.setTextViewText(R.id.widget_hero_hint, placeholderTitle)
            views.setTextViewText(R.id.widget_metric_1_label, "心率")
            views.setTextViewText(R.id.widget_metric_1_value, "--")
            views.setTextViewText(R.id.widget_metric_2_label, "血氧")
            views.setTextViewText(R.id.widget_metric_2_value, "--")
            views.setTextViewText(R.id.widget_metric_3_label, "步数")
            views.setTextViewText(R.id.widget_metric_3_value, "--")
            views.setTextViewText(R.id.widget_metric_4_label, "睡眠")
            views.setTextViewText(R.id.widget_metric_4_value, "--")
            return views
        }

        // From here snapshot is smart-cast to non-null. A device name of only spaces counts as
        // blank and falls back to the app name.
        views.setTextViewText(
            R.id.widget_device_name,
            snapshot.deviceName.ifBlank { fallbackDeviceName },
        )
        views.setTextViewText(R.id.widget_status_title, snapshot.statusTitle)
        // statusDetail is nullable; orEmpty turns null into an empty string.
        views.setTextViewText(R.id.widget_status_detail, snapshot.statusDetail.orEmpty())
        views.setTextViewText(R.id.widget_battery, formatBattery(snapshot))
        views.setTextViewText(R.id.widget_updated_at, formatTime(snapshot.updatedAtMs))
        // The connected image appears only when showConnectedDeviceImage and connected are both
        // true. connected=true with the flag off still shows the disconnected image.
        views.setImageViewResource(
            R.id.widget_device_image,
            if (snapshot.showConnectedDeviceImage && snapshot.connected) {
                R.drawable.widget_device_connected
            } else {
                R.drawable.widget_device_disconnected
            },
        )

        // Per-size metrics. Any value of 0 or below means no reading and shows "--". A heart rate
        // of 72 renders as "72" in BAR and LARGE, but as "72 bpm" in COMPACT and WIDE.
        when (sizeClass) {
            WidgetSizeClass.BAR_4X1 -> {
                views.setTextViewText(
                    R.id.widget_bar_hr,
                    if (snapshot.heartRateBpm > 0) snapshot.heartRateBpm.toString() else "--",
                )
                views.setTextViewText(
                    R.id.widget_bar_steps,
                    if (snapshot.steps > 0) snapshot.steps.toString() else "--",
                )
                // All sleep text formatting, including the empty case, is left to
                // formatSleepHours.
                views.setTextViewText(
                    R.id.widget_bar_sleep,
                    formatSleepHours(snapshot.sleepHours),
                )
            }

            WidgetSizeClass.COMPACT_2X2 -> {
                // Blank hero label and value get fallbacks. heroHint has none, so a blank hint
                // shows as empty text.
                views.setTextViewText(
                    R.id.widget_hero_label,
                    snapshot.heroLabel.ifBlank { "实时体征" },
                )
                views.setTextViewText(
                    R.id.widget_hero_value,
                    snapshot.heroValue.ifBlank { "--" },
                )
                views.setTextViewText(R.id.widget_hero_hint, snapshot.heroHint)

                views.setTextViewText(R.id.widget_metric_1_label, "心率")
                views.setTextViewText(
                    R.id.widget_metric_1_value,
                    if (snapshot.heartRateBpm > 0) "${snapshot.heartRateBpm} bpm" else "--",
                )
                views.setTextViewText(R.id.widget_metric_2_label, "血氧")
                views.setTextViewText(
                    R.id.widget_metric_2_value,
                    if (snapshot.spo2Percent > 0) "${snapshot.spo2Percent}%" else "--",
                )
                views.setTextViewText(R.id.widget_metric_3_label, "步数")
                views.setTextViewText(
                    R.id.widget_metric_3_value,
                    if (snapshot.steps > 0) snapshot.steps.toString() else "--",
                )
                views.setTextViewText(R.id.widget_metric_4_label, "睡眠")
                views.setTextViewText(
                    R.id.widget_metric_4_value,
                    formatSleepHours(snapshot.sleepHours),
                )
            }

            WidgetSizeClass.WIDE_4X2 -> {
                views.setTextViewText(R.id.widget_metric_1_label, "心率")
                views.setTextViewText(
                    R.id.widget_metric_1_value,
                    if (snapshot.heartRateBpm > 0) "${snapshot.heartRateBpm} bpm" else "--",
                )
                views.setTextViewText(R.id.widget_metric_2_label, "血氧")
                views.setTextViewText(
                    R.id.widget_metric_2_value,
                    if (snapshot.spo2Percent > 0) "${snapshot.spo2Percent}%" else "--",
                )
                views.setTextViewText(R.id.widget_metric_3_label, "步数")
                // %,d groups thousands using the default locale's separator. For example, 12345
                // becomes "12,345 步" in locales that use a comma.
                views.setTextViewText(
                    R.id.widget_metric_3_value,
                    if (snapshot.steps > 0) "%,d 步".format(snapshot.steps) else "--",
                )
                views.setTextViewText(R.id.widget_metric_4_label, "睡眠")
                views.setTextViewText(
                    R.id.widget_metric_4_value,
                    formatSleepHours(snapshot.sleepHours),
                )
            }

            WidgetSizeClass.LARGE_4X4 -> {
                views.setTextViewText(
                    R.id.widget_hr_value,
                    if (snapshot.heartRateBpm > 0) snapshot.heartRateBpm.toString() else "--",
                )
                views.setTextViewText(
                    R.id.widget_spo2_badge,
                    if (snapshot.spo2Percent > 0) "${snapshot.spo2Percent}%" else "--",
                )
                // A stress score above 0 shows as, for example, "压力 42/100"; 0 or below shows a
                // fixed steady-state message instead.
                views.setTextViewText(
                    R.id.widget_stress_hint,
                    if (snapshot.stressScore > 0) "压力 ${snapshot.stressScore}/100" else "体征稳定",
                )
                views.setTextViewText(
                    R.id.widget_steps_value,
                    if (snapshot.steps > 0) "%,d".format(snapshot.steps) else "--",
                )
                // The badge prints stepsProgress unclamped, so 130 gives "130%". The bar below is
                // clamped to 0..100 and caps at full.
                views.setTextViewText(
                    R.id.widget_steps_rate_badge,
                    "${snapshot.stepsProgress}%",
                )
                views.setProgressBar(
                    R.id.widget_steps_progress,
                    100,
                    snapshot.stepsProgress.coerceIn(0, 100),
                    false,
                )
                // Calories and distance are inserted exactly as the snapshot holds them; no unit
                // or number formatting is added here.
                views.setTextViewText(
                    R.id.widget_steps_sub,
                    "消耗 ${snapshot.stepsCalories} · 距离 ${snapshot.stepsDistanceKm}",
                )
                views.setTextViewText(
                    R.id.widget_sleep_value,
                    formatSleepHours(snapshot.sleepHours),
                )
                views.setTextViewText(
                    R.id.widget_sleep_score_badge,
                    if (snapshot.sleepScore > 0) "${snapshot.sleepScore}分" else "--",
                )
                // The sleep bar uses the score clamped to 0..100, so -5 shows empty and 120 shows
                // full. The badge above shows "--" for any score of 0 or below.
                views.setProgressBar(
                    R.id.widget_sleep_progress,
                    100,
                    snapshot.sleepScore.coerceIn(0, 100),
                    false,
                )
                // A blank sleepQualityText falls back to a default quality word; sleepDeepText is
                // used verbatim.
                views.setTextViewText(
                    R.id.widget_sleep_sub,
                    "深睡 ${snapshot.sleepDeepText} · " +
                        (snapshot.sleepQualityText.ifBlank { "良好" }),
                )
            }
        }

        return views
    }

    companion object {
        /**
         * Lets callers refresh without an instance; it only forwards the context to
         * requestAllWidgetsUpdate.
         */
        fun requestUpdate(context: Context) {
            requestAllWidgetsUpdate(context)
        }
    }
}
