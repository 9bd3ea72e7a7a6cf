/*
 * Keeps WorkManager jobs and the boot receiver's enabled state in line with flags the Flutter side
 * stores in its shared preferences. Both setEnabled and scheduleIfEnabled follow one path: refresh
 * the receiver, then either schedule the two-hour periodic job and refresh health observation, or
 * cancel all three unique jobs and stop observation. One-off presence and cloud jobs are queued
 * only when canRun passes. While a job of the same name is still pending, a new request for it is
 * dropped.
 */
package com.lormevia.app.lormevia_app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BackgroundAutoSyncScheduler {

    /**
     * Flutter's shared_preferences plugin stores its values in this file under keys prefixed with
     * "flutter.", which is why every key below carries that prefix.
     */
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    private const val KEY_ENABLED = "flutter.general.background_auto_sync"
    private const val KEY_AUTO_START_CONSENT = "flutter.general.background_auto_start_consent"
    private const val KEY_RESIDENT_ENABLED = "flutter.general.keep_alive"
    private const val UNIQUE_WORK_NAME = "lormevia_background_auto_sync"
    private const val CLOUD_WORK_NAME = "lormevia_background_cloud_backup"

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the reads
        // just below already see the new value.
        context.applicationContext
            .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
        // Work is prepared only when the flag is on, auto-start consent is given and the health
        // guard session is active, so turning the flag off also cancels every queued job.
        val shouldPrepareRuntime = shouldEnableBackgroundAutoSyncBootReceiver(
            enabled = enabled,
            autoStartConsentAccepted = isAutoStartConsentAccepted(context),
        ) && HealthGuardSessionState.isActive(context)
        // The receiver is refreshed on both branches because the resident setting can keep it
        // enabled even when sync is off.
        refreshRecoveryReceiver(context)
        if (shouldPrepareRuntime) {
            schedule(context)
            HealthCompanionRuntime.refreshObservation(context)
        } else {
            cancel(context)
        }
    }

    /**
     * Any failure while reading preferences counts as disabled, so callers never see an exception
     * from here.
     */
    fun isEnabled(context: Context): Boolean =
        runCatching {
            context.applicationContext
                .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false)
        }.getOrDefault(false)

    fun isAutoStartConsentAccepted(context: Context): Boolean =
        runCatching {
            context.applicationContext
                .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_AUTO_START_CONSENT, false)
        }.getOrDefault(false)

    /**
     * Makes the same decision as setEnabled but from the stored flag, and writes nothing.
     */
    fun scheduleIfEnabled(context: Context) {
        val shouldPrepareRuntime = shouldEnableBackgroundAutoSyncBootReceiver(
            enabled = isEnabled(context),
            autoStartConsentAccepted = isAutoStartConsentAccepted(context),
        ) && HealthGuardSessionState.isActive(context)
        refreshRecoveryReceiver(context)
        if (shouldPrepareRuntime) {
            schedule(context)
            HealthCompanionRuntime.refreshObservation(context)
        } else {
            cancel(context)
        }
    }

    /**
     * Unlike the scheduling path, this also needs a non-empty owner, which in turn needs an
     * unlocked user, privacy consent and a stored user id.
     */
    fun canRun(context: Context): Boolean {
        return isEnabled(context) &&
            isAutoStartConsentAccepted(context) &&
            BackgroundSyncControl.currentOwner(context).isNotEmpty()
    }

    fun queuePresenceSync(context: Context) {
        if (!canRun(context)) return
        val request = OneTimeWorkRequest.Builder(BackgroundAutoSyncWorker::class.java)
            .setInputData(Data.Builder().putString("trigger", "companion_presence").build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        // With KEEP, a presence job that is still queued or running turns this request into a
        // no-op, so repeated triggers do not stack up.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                PRESENCE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
    }

    fun queueCloudBackup(context: Context) {
        if (!canRun(context)) return
        // The cloud job waits for any connected network, and failed runs retry with exponential
        // backoff starting at 30 minutes.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // All three jobs use the same worker class; the cloudOnly flag and the trigger string in
        // the input data are what set this run apart.
        val request = OneTimeWorkRequest.Builder(BackgroundAutoSyncWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putBoolean("cloudOnly", true)
                    .putString("trigger", "cloud_retry")
                    .build(),
            )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                CLOUD_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
    }

    fun schedule(context: Context) {
        // Runs every two hours. UPDATE applies this spec to an existing job of the same name
        // instead of adding a second one, so repeated calls keep a single periodic job.
        val request = PeriodicWorkRequest.Builder(BackgroundAutoSyncWorker::class.java, 2, TimeUnit.HOURS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
    }

    /**
     * Cancelling by unique name does nothing when no such job exists. Health observation is
     * stopped here, mirroring the schedule branch.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(UNIQUE_WORK_NAME)
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(CLOUD_WORK_NAME)
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(PRESENCE_WORK_NAME)
        HealthCompanionRuntime.stopObservation(context)
    }

    /**
     * The receiver is enabled when the resident setting is on, or when sync and consent are both
     * on, and only while the session is active. For example, resident on with sync off still
     * enables it.
     */
    fun refreshRecoveryReceiver(context: Context) {
        val prefs = context.applicationContext
            .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
        setBootReceiverEnabled(
            context,
            shouldEnableNativeRuntimeRecoveryReceiver(
                backgroundSyncEnabled = prefs.getBoolean(KEY_ENABLED, false),
                autoStartConsentAccepted = prefs.getBoolean(KEY_AUTO_START_CONSENT, false),
                residentEnabled = prefs.getBoolean(KEY_RESIDENT_ENABLED, false),
            ) && HealthGuardSessionState.isActive(context),
        )
    }

    private const val PRESENCE_WORK_NAME = "lormevia_companion_sync"

    private fun setBootReceiverEnabled(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val component = ComponentName(appContext, BackgroundAutoSyncBootReceiver::class.java)
        val target = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        // The reported state can be the default, which matches neither target, so the first call
        // writes an explicit state. Later calls skip the write when nothing changed.
        val current = appContext.packageManager.getComponentEnabledSetting(component)
        if (current == target) return
        // DONT_KILL_APP keeps the running app process alive while the component state changes.
        appContext.packageManager.setComponentEnabledSetting(
            component,
            target,
            PackageManager.DONT_KILL_APP,
        )
    }
}
