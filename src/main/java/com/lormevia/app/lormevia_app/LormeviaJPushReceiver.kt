/*
 * Routes JPush messages either straight to Dart or into per-account JSON queues in
 * SharedPreferences, from which Dart or background workers later read them. Every path in goes
 * through deliverOrPersist: it gives the event an eventId, tries deliver and then lets keep pick a
 * queue. Readers call a peek method and then acknowledge by eventId. Delivery to Dart only happens
 * after setAppInForeground(true) and setPushEventChannel have been called. Queue access is
 * @Synchronized on the companion, so load, change and save run as one step within the process.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale
import java.util.UUID

/**
 * URL-safe Base64 without wrapping turns any user id into key-safe characters, with padding kept;
 * for example "ab" gives "push_queue_YWI=".
 */
internal fun accountPushQueueKey(prefix: String, userId: String): String {
    val encodedUserId = Base64.encodeToString(
        userId.toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_WRAP
    )
    return "$prefix$encodedUserId"
}

internal fun isAppUpgradePushType(type: String): Boolean {
    return type.trim().uppercase(Locale.ROOT) == "APP_UPGRADE_AVAILABLE"
}

internal fun isUserHealthAlertPushType(type: String): Boolean {
    return type.trim().uppercase(Locale.ROOT) == "HEALTH_CRITICAL_ALERT"
}

/**
 * The key joins the two fields with ":"; a missing versionCode with releaseId "r7" gives "r7:".
 */
internal fun appUpgradeReleaseKey(payload: Map<String, Any?>): String {
    return listOf(
        payload["releaseId"]?.toString()?.trim().orEmpty(),
        payload["versionCode"]?.toString()?.trim().orEmpty()
    ).joinToString(":")
}

internal fun shouldAcceptRemoteCompanionTask(companionCommandsEnabled: Boolean): Boolean {
    return companionCommandsEnabled
}

/**
 * A worker is needed when the app is in the background or Dart did not get the push; in the
 * foreground with delivery it returns false.
 */
internal fun shouldScheduleRemoteMeasurementWorker(
    appInForeground: Boolean,
    deliveredToUi: Boolean
): Boolean {
    return !appInForeground || !deliveredToUi
}

/**
 * Receives JPush messages. A push reaches Dart on `lormevia/push_event` while the app is in front;
 * otherwise it is kept in `lormevia_push_prefs` for the signed-in account until Dart or a worker
 * acknowledges it. Sync and measurement requests also start their workers.
 */
class LormeviaJPushReceiver : JPushMessageReceiver() {
    override fun onMessage(context: Context, message: CustomMessage) {
        // The extra fields are added last, so they override fields with the same key from the
        // message body.
        val payload = jsonMap(message.message) + jsonMap(message.extra)
        val type = payload["type"]?.toString()?.takeIf { it.isNotBlank() }
            ?: message.contentType?.takeIf { it.isNotBlank() }
            ?: return
        // The eventId comes from the payload if present, otherwise from messageId, otherwise from
        // a random UUID.
        val delivered = deliverOrPersist(context, type, withEventId(payload, message.messageId))
        // A pass-through message shows nothing by itself, so a critical one Dart did not get is
        // posted here.
        if (!delivered && (isUserHealthAlertPushType(type) || MainActivity.isCriticalPushType(type))) {
            MainActivity.postCriticalPushNotification(
                context,
                payload["title"]?.toString() ?: message.title.orEmpty(),
                (payload["content"] ?: payload["body"])?.toString().orEmpty(),
                type,
            )
        }
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        // The notification title and content override any "title" or "content" keys in the extras.
        val payload = jsonMap(message.notificationExtras) + mapOf(
            "title" to message.notificationTitle,
            "content" to message.notificationContent,
        )
        val type = payload["type"]?.toString()?.takeIf { it.isNotBlank() } ?: return
        if (type == NutritionMealReminderState.TYPE) {
            // A reminder for another account, a completed or an expired one is taken off the shade.
            if (!NutritionMealReminderState.accepts(context, payload)) {
                JPushInterface.clearNotificationById(context, message.notificationId)
                return
            }
            NutritionMealReminderState.track(context, payload, message.notificationId)
        }
        // The delivery result is not used here.
        deliverOrPersist(context, type, withEventId(payload, message.msgId))
    }

    /**
     * A blank id is ignored; the id is saved before the refresh is queued so the refresh can read
     * it.
     */
    override fun onRegister(context: Context, registrationId: String?) {
        val id = registrationId?.trim().orEmpty()
        if (id.isEmpty()) return
        prefs(context).edit().putString(KEY_REGISTRATION_ID, id).apply()
        // The server learns the new id through the credential refresh entrypoint.
        PushCredentialRefreshScheduler.enqueue(context)
    }

    companion object {
        private const val TAG = "LormeviaJPush"
        private const val PREFS = "lormevia_push_prefs"
        private const val KEY_REGISTRATION_ID = "jpush_registration_id"
        private const val KEY_APP_UPGRADE = "pending_app_upgrade"
        private const val KEY_APP_UPGRADE_ACKNOWLEDGED = "acknowledged_app_upgrade_release"
        private const val PUSH_QUEUE = "push_queue_"
        private const val FAMILY_SYNC_QUEUE = "family_sync_queue_"
        private const val MEASUREMENT_QUEUE = "measurement_queue_"
        private const val COMPANION_SYNC_TYPE = "LIFE_COMPANION_SYNC_REQUEST"

        @Volatile
        private var appInForeground = false

        @Volatile
        private var pushEventChannel: MethodChannel? = null

        fun setAppInForeground(foreground: Boolean) {
            appInForeground = foreground
        }

        fun setPushEventChannel(channel: MethodChannel?) {
            pushEventChannel = channel
        }

        /**
         * Returns true when the push was sent to Dart. Otherwise, and when Dart does not take it,
         * it waits in its queue: sync and
         * measurement requests for their workers, an app upgrade in its own slot, the rest for
         * getPendingPush.
         */
        fun deliverOrPersist(context: Context, type: String, payload: Map<String, Any?>): Boolean {
            val appContext = context.applicationContext
            // The type argument overrides any "type" in the payload, so the stored event always
            // carries the type that routing used.
            val event = withEventId(payload + ("type" to type), null)
            // When companion commands are off, remote measurement and companion sync pushes are
            // neither delivered nor queued.
            val remoteTask = MainActivity.isRemoteMeasurementPushType(type) || type == COMPANION_SYNC_TYPE
            if (remoteTask &&
                !shouldAcceptRemoteCompanionTask(LifeCompanionNativeRuntime.companionCommandsEnabled(appContext))
            ) {
                Log.i(TAG, "push dropped type=$type reason=companion_commands_disabled")
                return false
            }
            // The upgrade is stored before delivery is tried, so it stays pending even when Dart
            // receives it.
            if (isAppUpgradePushType(type)) storeAppUpgrade(appContext, event)
            // A push Dart does not take (not listening yet, or an error) is kept as a background
            // push is; a sync request is queued either way.
            val delivered = deliver(event) {
                if (!isSharedSyncPushType(type)) keep(appContext, type, event, delivered = false)
            }
            keep(appContext, type, event, delivered)
            Log.i(TAG, "push type=$type delivered=$delivered")
            return delivered
        }

        /**
         * The order of the branches matters: sync and measurement types go to their worker queues
         * whatever the delivered flag says, and upgrades have their own slot. Only other types are
         * queued, and only when undelivered.
         */
        private fun keep(appContext: Context, type: String, event: Map<String, Any?>, delivered: Boolean) {
            when {
                isSharedSyncPushType(type) -> {
                    enqueue(appContext, accountPushQueueKey(FAMILY_SYNC_QUEUE, currentUser(appContext)), event)
                    FamilySyncScheduler.enqueue(appContext)
                }
                MainActivity.isRemoteMeasurementPushType(type) -> {
                    if (shouldScheduleRemoteMeasurementWorker(appInForeground, delivered)) {
                        enqueue(appContext, accountPushQueueKey(MEASUREMENT_QUEUE, currentUser(appContext)), event)
                        RemoteMeasurementScheduler.enqueue(appContext)
                    }
                }
                isAppUpgradePushType(type) -> Unit
                !delivered -> enqueue(appContext, accountPushQueueKey(PUSH_QUEUE, currentUser(appContext)), event)
            }
        }

        /** Queues a companion sync Dart asks for and starts the family sync worker. */
        fun enqueueCompanionSync(context: Context, requestId: String, userId: String): Boolean {
            // A blank requestId is rejected; a blank userId falls back to the signed-in account.
            if (requestId.isBlank()) return false
            val appContext = context.applicationContext
            val owner = userId.ifBlank { currentUser(appContext) }
            val queued = enqueue(
                appContext,
                accountPushQueueKey(FAMILY_SYNC_QUEUE, owner),
                mapOf("type" to COMPANION_SYNC_TYPE, "eventId" to requestId, "requestId" to requestId, "userId" to owner),
            )
            // The worker is started even when the request was already queued and queued is false.
            FamilySyncScheduler.enqueue(appContext)
            return queued
        }

        fun peekCurrent(context: Context): Map<String, Any?>? =
            peek(context, accountPushQueueKey(PUSH_QUEUE, currentUser(context)))

        /**
         * Only the general queue passes anyPosition = true; the family sync and measurement queues
         * acknowledge with false.
         */
        fun acknowledgeCurrent(context: Context, eventId: String): Boolean =
            acknowledge(context, accountPushQueueKey(PUSH_QUEUE, currentUser(context)), eventId, anyPosition = true)

        fun peekCurrentFamilySync(context: Context): Map<String, Any?>? =
            peek(context, accountPushQueueKey(FAMILY_SYNC_QUEUE, currentUser(context)))

        fun acknowledgeFamilySync(context: Context, eventId: String): Boolean =
            acknowledge(context, accountPushQueueKey(FAMILY_SYNC_QUEUE, currentUser(context)), eventId, anyPosition = false)

        fun peekCurrentMeasurement(context: Context): Map<String, Any?>? =
            peek(context, accountPushQueueKey(MEASUREMENT_QUEUE, currentUser(context)))

        fun acknowledgeMeasurement(context: Context, eventId: String): Boolean =
            acknowledge(context, accountPushQueueKey(MEASUREMENT_QUEUE, currentUser(context)), eventId, anyPosition = false)

        @Synchronized
        fun clearCurrentMeasurements(context: Context) {
            // commit writes synchronously, so the removal is on disk before this returns.
            prefs(context).edit().remove(accountPushQueueKey(MEASUREMENT_QUEUE, currentUser(context))).commit()
        }

        @Synchronized
        fun peekPendingAppUpgrade(context: Context): Map<String, Any?>? =
            prefs(context).getString(KEY_APP_UPGRADE, null)?.let { jsonMap(it) }

        /** Clears the pending upgrade with this eventId; a later push of the same release is ignored. */
        @Synchronized
        fun acknowledgePendingAppUpgrade(context: Context, eventId: String): Boolean {
            // Only an eventId matching the pending upgrade clears it. The release key is saved at
            // the same time, and storeAppUpgrade compares against it.
            val pending = peekPendingAppUpgrade(context) ?: return false
            if (pending["eventId"]?.toString() != eventId) return false
            prefs(context).edit()
                .remove(KEY_APP_UPGRADE)
                .putString(KEY_APP_UPGRADE_ACKNOWLEDGED, appUpgradeReleaseKey(pending))
                .commit()
            return true
        }

        @Synchronized
        private fun storeAppUpgrade(context: Context, event: Map<String, Any?>) {
            // A push whose "releaseId:versionCode" equals the acknowledged key is not stored
            // again.
            if (prefs(context).getString(KEY_APP_UPGRADE_ACKNOWLEDGED, null) == appUpgradeReleaseKey(event)) return
            prefs(context).edit().putString(KEY_APP_UPGRADE, JSONObject(event).toString()).commit()
        }

        /** True when the push was sent to Dart; [missed] runs if Dart answers not-implemented or an error. */
        private fun deliver(event: Map<String, Any?>, missed: () -> Unit): Boolean {
            val channel = pushEventChannel
            // While in the background, or before a channel is set, nothing is sent and false is
            // returned.
            if (!appInForeground || channel == null) return false
            // Dart acknowledges with this push_id.
            val arguments = event + ("push_id" to event["eventId"])
            val reply = object : MethodChannel.Result {
                override fun success(result: Any?) = Unit
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = missed()
                override fun notImplemented() = missed()
            }
            // Flutter method channels must be invoked on the main thread, so calls from other
            // threads are posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                channel.invokeMethod("onPush", arguments, reply)
            } else {
                Handler(Looper.getMainLooper()).post { channel.invokeMethod("onPush", arguments, reply) }
            }
            return true
        }

        /**
         * Every queue key is derived from this user id, so switching accounts switches queues.
         */
        private fun currentUser(context: Context): String =
            LifeCompanionNativeRuntime.currentScope(context).userId

        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun load(context: Context, key: String): FifoEventQueue<Map<String, Any?>> {
            // Missing or unparsable JSON gives an empty queue, and elements that are not objects
            // are dropped.
            val stored = runCatching { JSONArray(prefs(context).getString(key, "[]") ?: "[]") }
                .getOrDefault(JSONArray())
            @Suppress("UNCHECKED_CAST")
            return FifoEventQueue((0 until stored.length()).mapNotNull { jsonValue(stored.opt(it)) as? Map<String, Any?> })
        }

        private fun save(context: Context, key: String, queue: FifoEventQueue<Map<String, Any?>>) {
            // commit is used instead of apply, so the saved queue is on disk before the
            // synchronized method returns.
            prefs(context).edit().putString(key, JSONArray(queue.snapshot().map { JSONObject(it) }).toString()).commit()
        }

        /** An event already queued under the same eventId is not queued twice. */
        @Synchronized
        private fun enqueue(context: Context, key: String, event: Map<String, Any?>): Boolean {
            val queue = load(context, key)
            // Events are compared by eventId, so a repeated push or a retried companion sync is
            // queued once and false is returned.
            if (queue.snapshot().any { it["eventId"] == event["eventId"] }) return false
            queue.enqueue(event)
            save(context, key, queue)
            return true
        }

        @Synchronized
        private fun peek(context: Context, key: String): Map<String, Any?>? = load(context, key).peek()

        @Synchronized
        private fun acknowledge(context: Context, key: String, eventId: String, anyPosition: Boolean): Boolean {
            val queue = load(context, key)
            val matches = { event: Map<String, Any?> -> event["eventId"]?.toString() == eventId }
            // The queue is saved only when an event was removed; an unknown eventId leaves storage
            // untouched.
            val removed = if (anyPosition) queue.acknowledgeFirst(matches) else queue.acknowledgeHead(matches)
            if (removed) save(context, key, queue)
            return removed
        }

        private fun withEventId(payload: Map<String, Any?>, messageId: String?): Map<String, Any?> {
            // An existing non-blank eventId is kept, so calling this twice, as deliverOrPersist
            // does, never changes it.
            if (!payload["eventId"]?.toString().isNullOrBlank()) return payload
            return payload + ("eventId" to (messageId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()))
        }

        private fun jsonMap(raw: String?): Map<String, Any?> {
            // A null, blank or invalid JSON string gives an empty map instead of an exception.
            if (raw.isNullOrBlank()) return emptyMap()
            @Suppress("UNCHECKED_CAST")
            return runCatching { jsonValue(JSONObject(raw)) as Map<String, Any?> }.getOrDefault(emptyMap())
        }

        /**
         * Converts nested JSONObject and JSONArray values into Kotlin maps and lists, and turns
         * JSONObject.NULL into null.
         */
        private fun jsonValue(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { jsonValue(value.opt(it)) }
            is JSONArray -> (0 until value.length()).map { jsonValue(value.opt(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
