/*
 * Renders the step-count home widget. It picks a layout for each size class, wires a click on the
 * root view and fills it from a HomeWidgetSnapshotData. When there is no snapshot it shows
 * placeholder values. The subclasses only change the default size class.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.widget.RemoteViews

import com.caltetro.lifering.R

open class LormeViaStepsWidgetProvider : LormeViaBaseWidgetProvider() {
    override fun defaultSizeClass(): WidgetSizeClass = WidgetSizeClass.COMPACT_2X2

    override fun renderRemoteViews(
        context: Context,
        snapshot: HomeWidgetSnapshotData?,
        sizeClass: WidgetSizeClass
    ): RemoteViews {
        // The when covers all four size classes, so adding one to WidgetSizeClass makes this fail
        // to compile until a layout is chosen.
        val layoutResId = when (sizeClass) {
            WidgetSizeClass.BAR_4X1 -> R.layout.widget_steps_bar
            WidgetSizeClass.WIDE_4X2 -> R.layout.widget_steps_wide
            WidgetSizeClass.LARGE_4X4 -> R.layout.widget_steps_large
            WidgetSizeClass.COMPACT_2X2 -> R.layout.widget_steps_2x2
        }
        val views = RemoteViews(context.packageName, layoutResId)
        val root = R.id.widget_root
        views.setOnClickPendingIntent(root, createPendingIntent(context, 1002))

        // With no synced snapshot, every field is reset to a placeholder, the progress bar is set
        // to 0 and a hint asks the user to open the app.
        if (snapshot == null) {
            views.setTextViewText(R.id.widget_steps_value, "--")
            views.setTextViewText(R.id.widget_steps_rate_badge, "0%")
            views.setTextViewText(R.id.widget_steps_goal, "目标 10,000 步")
            views.setProgressBar(R.id.widget_steps_progress, 100, 0, false)
            views.setTextViewText(R.id.widget_steps_calories, "--")
            views.setTextViewText(R.id.widget_steps_distance, "--")
            views.setTextViewText(R.id.widget_updated_at, "")
            views.setTextViewText(R.id.widget_steps_status_hint, "打开应用同步步数数据")
            return views
        }

        val steps = snapshot.steps
        // The "%,d" format uses the default locale's grouping, e.g. 12345 becomes "12,345"; zero
        // or negative steps show "0".
        val stepsText = if (steps > 0) "%,d".format(steps) else "0"
        // Progress comes from the snapshot, not from steps divided by goal, and is clamped, so 135
        // shows as 100%.
        val progress = snapshot.stepsProgress.coerceIn(0, 100)
        // A goal of 0 or below is shown as 1.
        val goal = snapshot.stepsGoal.coerceAtLeast(1)

        views.setTextViewText(R.id.widget_steps_value, stepsText)
        views.setTextViewText(R.id.widget_steps_rate_badge, "$progress%")
        views.setTextViewText(R.id.widget_steps_goal, "目标 ${"%,d".format(goal)} 步")
        views.setProgressBar(R.id.widget_steps_progress, 100, progress, false)
        views.setTextViewText(R.id.widget_steps_calories, snapshot.stepsCalories)
        views.setTextViewText(R.id.widget_steps_distance, snapshot.stepsDistanceKm)
        views.setTextViewText(R.id.widget_updated_at, formatTime(snapshot.updatedAtMs))

        // A non-blank hint from the snapshot wins. Otherwise the hint is chosen by progress: 100
        // shows the goal-reached line, 75 shows "75%", and 30 with steps above 0 shows
        // encouragement; no steps shows the start-moving line.
        val statusHint = if (snapshot.stepsStatusHint.isNotBlank()) {
            snapshot.stepsStatusHint
        } else {
            when {
                progress >= 100 -> "太棒了！今日步数目标已顺利达成！"
                progress >= 60 -> "已达成目标的 ${progress}%，继续迈步前行！"
                steps > 0 -> "已步入健康节奏，加油冲击今日目标！"
                else -> "开始今天的运动吧，生命在于运动"
            }
        }
        views.setTextViewText(R.id.widget_steps_status_hint, statusHint)
        return views
    }
}
