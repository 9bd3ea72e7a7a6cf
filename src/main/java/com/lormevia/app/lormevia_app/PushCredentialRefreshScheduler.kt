/*
 * Enqueues one PushCredentialRefreshWorker run under a fixed unique name; with KEEP, a call made
 * while that work is still pending or running is ignored instead of replacing it.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

object PushCredentialRefreshScheduler {
    private const val UNIQUE_WORK = "lormevia_push_credential_refresh"

    fun enqueue(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(PushCredentialRefreshWorker::class.java).build()
        )
    }
}
