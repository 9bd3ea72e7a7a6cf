/*
 * Answers Flutter method calls that report whether the user is likely busy: calendar permission,
 * notification-policy access, a busy calendar event at the current moment, and system Do Not
 * Disturb. It also requests calendar permission, opens the notification-policy access screen, and
 * turns all-day calendar entries with workday or rest-day title keywords into per-day overrides.
 * Every calendar read checks READ_CALENDAR first and falls back to false or an empty list, so a
 * missing grant or a failed query never becomes a channel error.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object ActivityAttentionContext {
    private const val CHANNEL = "activity_attention"
    private const val CALENDAR_PERMISSION_REQUEST = 9412

    fun register(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "status" -> result.success(status(activity))
                "requestCalendarPermission" -> {
                    if (calendarGranted(activity)) {
                        result.success(true)
                    } else {
                        // The dialog is not awaited and false is returned at once, so false means
                        // only that READ_CALENDAR was not already held; the caller must check
                        // status again later.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(android.Manifest.permission.READ_CALENDAR),
                            CALENDAR_PERMISSION_REQUEST,
                        )
                        result.success(false)
                    }
                }
                "openNotificationPolicySettings" -> {
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                    result.success(null)
                }
                "calendarDayOverrides" -> {
                    // Both dates are expected as yyyy-MM-dd strings, and a missing or unparsable
                    // value gives an empty list rather than an error.
                    val from = call.argument<String>("from")
                    val to = call.argument<String>("to")
                    result.success(calendarDayOverrides(activity, from, to))
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun status(context: Context): Map<String, Any> {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val policyGranted = manager.isNotificationPolicyAccessGranted
        // inSystemDnd is true only with policy access, and then any interruption filter other than
        // ALL counts as Do Not Disturb.
        return mapOf(
            "calendarPermissionGranted" to calendarGranted(context),
            "notificationPolicyAccessGranted" to policyGranted,
            "inCalendarMeeting" to hasBusyCalendarEventNow(context),
            "inSystemDnd" to (policyGranted && manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL),
        )
    }

    private fun calendarGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns true when a calendar instance that is not all-day and not marked free covers the current instant.
     * Returns false without calendar permission or when the query fails.
     */
    private fun hasBusyCalendarEventNow(context: Context): Boolean {
        if (!calendarGranted(context)) return false
        val now = System.currentTimeMillis()
        val projection = arrayOf(
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.AVAILABILITY,
        )
        return runCatching {
            // Any instance overlapping the next minute is returned, including one that only starts
            // within it, so the loop checks each row again.
            CalendarContract.Instances.query(
                context.contentResolver,
                projection,
                now,
                now + 60_000L,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val begin = cursor.getLong(0)
                    val end = cursor.getLong(1)
                    val allDay = cursor.getInt(2) == 1
                    val availability = cursor.getInt(3)
                    // A row counts only if it is timed, has begin <= now < end, and is not marked
                    // free; an event starting at now + 30 s fails begin <= now.
                    if (!allDay && begin <= now && end > now && availability != CalendarContract.Events.AVAILABILITY_FREE) {
                        return@use true
                    }
                }
                false
            } ?: false
        }.getOrDefault(false)
    }

    private fun calendarDayOverrides(
        context: Context,
        fromRaw: String?,
        toRaw: String?,
    ): List<Map<String, Any>> {
        if (!calendarGranted(context) || fromRaw.isNullOrBlank() || toRaw.isNullOrBlank()) {
            return emptyList()
        }
        // Parsing uses the device time zone, so start is local midnight of the first day;
        // non-lenient parsing rejects out-of-range months or days instead of rolling them over.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }
        val start = runCatching { format.parse(fromRaw)?.time }.getOrNull() ?: return emptyList()
        // One day is added so the last day is included: when from equals to, the window spans that
        // single 24-hour day.
        val end = runCatching { format.parse(toRaw)?.time }.getOrNull()?.plus(24 * 60 * 60 * 1000L)
            ?: return emptyList()
        val projection = arrayOf(
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.TITLE,
        )
        val overrides = mutableMapOf<String, Boolean>()
        runCatching {
            CalendarContract.Instances.query(
                context.contentResolver,
                projection,
                start,
                end,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Only all-day instances are considered, so timed events never override a day
                    // type.
                    if (cursor.getInt(1) != 1) continue
                    val title = cursor.getString(2)?.trim()?.lowercase(Locale.getDefault()) ?: continue
                    // A title that matches both keyword lists counts as a workday, and one that
                    // matches neither is ignored.
                    val isWorkday = listOf("调休上班", "补班", "上班", "工作日").any(title::contains)
                    val isRestDay = listOf("休假", "放假", "假期", "休息").any(title::contains)
                    if (!isWorkday && !isRestDay) continue
                    // CalendarContract stores all-day instances as beginning at UTC midnight, so
                    // reading BEGIN in UTC gives the intended calendar date in any device zone.
                    val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                        timeInMillis = cursor.getLong(0)
                    }
                    val key = String.format(
                        Locale.ROOT,
                        "%04d-%02d-%02d",
                        day.get(Calendar.YEAR),
                        day.get(Calendar.MONTH) + 1,
                        day.get(Calendar.DAY_OF_MONTH),
                    )
                    // Several entries on one day merge with workday winning: once a day is true it
                    // stays true, so a rest-day entry and a workday entry, in either order, give
                    // WORKDAY.
                    overrides[key] = overrides[key] == true || isWorkday
                }
            }
        }.onFailure { return emptyList() }
        return overrides.map { (day, isWorkday) ->
            mapOf("day" to day, "dayType" to if (isWorkday) "WORKDAY" else "REST_DAY")
        }
    }
}
