// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work

import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * A worker whose work is a suspend function. WorkManager calls [runWork] on a background thread,
 * where [doWork] runs inside runBlocking; stopping the worker cancels that coroutine.
 */
abstract class CoroutineWorker(
    appContext: Context,
    params: WorkerParameters,
) : ListenableWorker(appContext, params) {

    private val job = Job()

    @Volatile
    private var foregroundNotificationId: Int? = null

    abstract suspend fun doWork(): ListenableWorker.Result

    /** The notification for running this work in the foreground; a worker that needs one overrides this. */
    open suspend fun getForegroundInfo(): ForegroundInfo =
        throw IllegalStateException("${javaClass.name} does not provide ForegroundInfo")

    /**
     * Marks the work as important to the user: the notification of [foregroundInfo] is posted and
     * stays until this run ends.
     */
    @Suppress("RedundantSuspendModifier")
    suspend fun setForeground(foregroundInfo: ForegroundInfo) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java) ?: return
        manager.notify(foregroundInfo.notificationId, foregroundInfo.notification)
        foregroundNotificationId = foregroundInfo.notificationId
    }

    final override fun runWork(): ListenableWorker.Result =
        try {
            runBlocking(job) { doWork() }
        } finally {
            foregroundNotificationId?.let { id ->
                applicationContext.getSystemService(NotificationManager::class.java)?.cancel(id)
            }
        }

    override fun onStopped() {
        job.cancel()
    }
}
