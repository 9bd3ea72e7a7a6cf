/*
 * Renders the sleep widget. It picks one of four layouts by size class, makes the root clickable,
 * and writes the same sleep view ids whatever the size. Without a snapshot it shows placeholder
 * texts and an empty bar. With one, it clamps the sleep score to 0..100 and derives the badge,
 * quality line and status hint from that score and the hours slept. For the quality word and the
 * status hint, texts the snapshot supplies take priority. The Bar and Large subclasses only change
 * the default size class.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.widget.RemoteViews

import com.caltetro.lifering.R

import com.lormevia.app.lormevia_app.LormeViaBaseWidgetProvider.WidgetSizeClass

open class LormeViaSleepWidgetProvider : LormeViaBaseWidgetProvider() {

    override fun defaultSizeClass() = WidgetSizeClass.COMPACT_2X2

    override fun renderRemoteViews(
        context: Context,
        snapshot: HomeWidgetSnapshotData?,
        sizeClass: WidgetSizeClass,
    ): RemoteViews {
        val layoutId = when (sizeClass) {
            WidgetSizeClass.BAR_4X1 -> R.layout.widget_sleep_bar
            WidgetSizeClass.COMPACT_2X2 -> R.layout.widget_sleep_2x2
            WidgetSizeClass.WIDE_4X2 -> R.layout.widget_sleep_wide
            WidgetSizeClass.LARGE_4X4 -> R.layout.widget_sleep_large
        }
        val views = RemoteViews(context.packageName, layoutId)

        views.setOnClickPendingIntent(
            R.id.widget_root,
            createPendingIntent(context, 1003),
        )

        if (snapshot == null) {
            views.setTextViewText(R.id.widget_sleep_value, "--")
            views.setTextViewText(R.id.widget_sleep_score_badge, "--")
            views.setTextViewText(R.id.widget_sleep_quality, "等待同步昨晚睡眠")
            views.setProgressBar(R.id.widget_sleep_progress, 100, 0, false)
            views.setTextViewText(R.id.widget_sleep_deep, "--")
            views.setTextViewText(R.id.widget_sleep_light, "--")
            views.setTextViewText(R.id.widget_updated_at, "")
            views.setTextViewText(R.id.widget_sleep_status_hint, "昨晚暂无睡眠记录，请保持佩戴")
            return views
        }

        val sleepText = formatSleepHours(snapshot.sleepHours)
        // Clamped once and reused below, so the bar, the badge and every threshold see 0..100; a
        // score of 120 is treated as 100.
        val score = snapshot.sleepScore.coerceIn(0, 100)
        // The snapshot's own quality word wins. Only when it is blank is one derived: scores 85
        // and up get the top word, 70 to 84 the middle one, 1 to 69 the short one, and 0 gives
        // "--".
        val quality = snapshot.sleepQualityText.ifBlank {
            when {
                score >= 85 -> "优"
                score >= 70 -> "良"
                score > 0 -> "偏少"
                else -> "--"
            }
        }
        // A score of 90 with no quality text gives "90分 · 优". A score of 0 gives "--" even when a
        // quality text was supplied.
        val badge = if (score > 0) "${score}分 · $quality" else "--"

        views.setTextViewText(R.id.widget_sleep_value, sleepText)
        views.setTextViewText(R.id.widget_sleep_score_badge, badge)
        views.setProgressBar(R.id.widget_sleep_progress, 100, score, false)
        views.setTextViewText(R.id.widget_sleep_deep, snapshot.sleepDeepText)
        views.setTextViewText(R.id.widget_sleep_light, snapshot.sleepLightText)
        views.setTextViewText(R.id.widget_updated_at, formatTime(snapshot.updatedAtMs))

        // These labels are always derived and never taken from the snapshot. A score of 0 with
        // sleepHours of 6.5 still gets the short-sleep label, because hours are checked only after
        // the score tiers.
        val qualityLabel = when {
            score >= 85 -> "睡眠充足 · 身心充分恢复"
            score >= 70 -> "睡眠良好 · 保持健康作息"
            snapshot.sleepHours > 0 -> "睡眠时长偏短 · 建议今晚早睡"
            else -> "暂无睡眠数据"
        }
        views.setTextViewText(R.id.widget_sleep_quality, qualityLabel)

        // Uses the same tiers as the label above, but a non-blank sleepStatusHint from the
        // snapshot replaces them.
        val statusHint = snapshot.sleepStatusHint.ifBlank {
            when {
                score >= 85 -> "昨晚深睡充沛，身体能量与肌肉已得到充分修复。"
                score >= 70 -> "昨晚睡眠整体良好，晨起精神饱满。"
                snapshot.sleepHours > 0 -> "昨晚睡眠略显不足，白天请注意补充水分与适当休息。"
                else -> "保持佩戴生命戒指入睡，将自动生成深度睡眠分析。"
            }
        }
        views.setTextViewText(R.id.widget_sleep_status_hint, statusHint)

        return views
    }
}
