/*
 * Enqueues a one-time FamilySyncWorker run under one unique work name, so repeated sync requests
 * share a single WorkManager chain.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

object FamilySyncScheduler {
    private const val UNIQUE_WORK = "lormevia_family_sync"

    fun enqueue(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        // APPEND_OR_REPLACE queues the new run after any unfinished one, or starts a fresh chain
        // if the previous work failed or was cancelled.
        workManager.enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(FamilySyncWorker::class.java).build()
        )
    }
}
