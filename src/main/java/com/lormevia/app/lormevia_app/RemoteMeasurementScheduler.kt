/*
 * Queues the remote measurement worker as one uniquely named WorkManager chain, expedited while
 * quota allows, and can cancel that whole chain.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

/**
 * 通过 WorkManager 后台调度远程测量任务的调度类
 *
 * @see com.lormevia.app.lormevia_app.RemoteMeasurementWorker
 */
object RemoteMeasurementScheduler {
    private const val UNIQUE_WORK = "lormevia_remote_measurement"

    fun enqueue(context: Context) {
        val request =
            OneTimeWorkRequest.Builder(RemoteMeasurementWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        // APPEND_OR_REPLACE queues a new request after any pending one under the same name and
        // starts a fresh chain if the earlier one failed or was cancelled, so back-to-back
        // enqueues do not drop runs.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK)
    }
}
