/*
 * Bridges a Flutter method channel to the Android companion-device service so the app can read
 * status, refresh, and associate the selected health device. An association runs as a single
 * pending request: associate checks preconditions, reuses an existing system association or starts
 * a scan limited to the expected MAC, and a system confirmation dialog is launched from the
 * current activity. Completion arrives through onAssociationCreated on API 33+ or onActivityResult
 * below that, and a two-minute timeout covers abandoned dialogs. Every completion path goes
 * through finish, which clears the shared pending and timeout state and answers the Dart result.
 * Losing the activity or the engine ends any request as unavailable.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class HealthCompanionPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
  /**
   * Pairs the binding being associated with the Dart result still waiting for it, and is compared
   * by identity so callbacks from an earlier request cannot complete a later one.
   */
  private data class Pending(
    val expected: HealthCompanionBinding,
    val result: MethodChannel.Result,
  )

  private lateinit var context: Context
  private var channel: MethodChannel? = null
  private var activityBinding: ActivityPluginBinding? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds at most one association in flight, and a non-null value makes further associate calls
   * answer busy.
   */
  private var pending: Pending? = null
  private var timeout: Runnable? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    val methodChannel = MethodChannel(binding.binaryMessenger, "lormevia/health_companion")
    methodChannel.setMethodCallHandler { call, result ->
      when (call.method) {
        "status" -> result.success(HealthCompanionRuntime.status(context))
        "refresh" -> result.success(HealthCompanionRuntime.refreshObservation(context))
        "associate" -> associate(call, result)
        else -> result.notImplemented()
      }
    }
    channel = methodChannel
  }

  private fun associate(call: MethodCall, result: MethodChannel.Result) {
    if (!HealthCompanionRuntime.supported(context)) {
      result.success(mapOf("status" to "unsupported"))
      return
    }
    if (pending != null) {
      result.success(mapOf("status" to "busy"))
      return
    }
    val activity = activityBinding?.activity
    val expected = HealthCompanionRuntime.selected(context)
    // The request is only valid while the activity is alive, a binding is selected, the background
    // scheduler allows running, and the caller's deviceId (case-insensitive) and vendor equal the
    // selected binding's.
    if (activity == null || activity.isFinishing || expected == null || !BackgroundAutoSyncScheduler.canRun(context) ||
      !expected.deviceId.equals(call.argument<String>("deviceId"), ignoreCase = true) ||
      expected.vendor != call.argument<Any>("vendor")
    ) {
      result.success(mapOf("status" to "unavailable"))
      return
    }
    val manager = HealthCompanionRuntime.manager(context)
    if (manager == null) {
      result.success(mapOf("status" to "unsupported"))
      return
    }
    // Already associated with the system: just store the existing association id.
    HealthCompanionRuntime.associatedId(context, expected.mac)?.let { associationId ->
      result.success(
        mapOf(
          "status" to
            if (HealthCompanionRuntime.remember(context, expected.copy(associationId = associationId))) {
              "associated"
            } else {
              "unavailable"
            },
        ),
      )
      return
    }
    val request = Pending(expected, result)
    pending = request
    // Give up on the request if the user never completes the system dialog.
    val expiry = Runnable { if (pending === request) finish("timeout") }
    timeout = expiry
    // 120_000 ms is two minutes; the identity check makes a late run after a newer request has
    // started do nothing.
    handler.postDelayed(expiry, 120_000L)
    val callback = object : CompanionDeviceManager.Callback() {
      override fun onAssociationPending(intentSender: IntentSender) = showConfirmation(request, intentSender)
      override fun onDeviceFound(intentSender: IntentSender) = showConfirmation(request, intentSender)
      override fun onAssociationCreated(association: AssociationInfo) {
        if (pending !== request) {
          // Stale association from an abandoned request: drop it unless it is the stored one.
          val current = HealthCompanionRuntime.binding(context)
          // The association is kept when its id equals the stored associationId; disassociating by
          // id is only attempted on API 33 and above, so older versions leave it in place.
          if (current?.associationId != association.id && Build.VERSION.SDK_INT >= 33) {
            runCatching { manager.disassociate(association.id) }
          }
          return
        }
        // A null MAC becomes an empty string and fails the comparison, and the association only
        // counts once remember also succeeds.
        if (association.deviceMacAddress?.toString().orEmpty().equals(request.expected.mac, ignoreCase = true) &&
          HealthCompanionRuntime.remember(context, request.expected.copy(associationId = association.id))
        ) {
          finish("associated")
          return
        }
        // A mismatched or unstored association is removed where the API allows, so it does not
        // linger.
        if (Build.VERSION.SDK_INT >= 33) runCatching { manager.disassociate(association.id) }
        finish("unavailable")
      }
      override fun onFailure(error: CharSequence?) {
        if (pending === request) finish("declined")
      }
    }
    try {
      val filter = BluetoothLeDeviceFilter.Builder()
        .setScanFilter(ScanFilter.Builder().setDeviceAddress(expected.mac).build())
        .build()
      // This local request is the AssociationRequest, while the callback above already captured
      // the Pending request.
      val request = AssociationRequest.Builder().addDeviceFilter(filter).setSingleDevice(true).build()
      // API 33+ delivers callbacks on the main executor, and older versions use the main-looper
      // handler.
      if (Build.VERSION.SDK_INT >= 33) manager.associate(request, context.mainExecutor, callback)
      else manager.associate(request, callback, handler)
    } catch (_: Exception) {
      // pending is already set, so finish answers the result and cancels the timeout.
      finish("unavailable")
    }
  }

  private fun showConfirmation(request: Pending, sender: IntentSender) {
    if (pending !== request) return
    val activity = activityBinding?.activity ?: run { finish("unavailable"); return }
    // The selection is read again and checked with request.expected.matches, so if the selection
    // no longer matches the expected binding, the request ends as unavailable.
    if (activity.isFinishing || !request.expected.matches(HealthCompanionRuntime.selected(context))) {
      finish("unavailable")
      return
    }
    try {
      // The dialog's outcome returns through onActivityResult with REQUEST_CODE.
      activity.startIntentSenderForResult(sender, REQUEST_CODE, null, 0, 0, 0)
    } catch (_: Exception) {
      finish("unavailable")
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Returning false leaves other request codes to other listeners, while true claims this code
    // even when nothing is pending.
    if (requestCode != REQUEST_CODE) return false
    val request = pending ?: return true
    // Any result code other than RESULT_OK ends the request as declined.
    if (resultCode != Activity.RESULT_OK) return finish("declined").let { true }
    // On API 33+ the result arrives through onAssociationCreated instead.
    if (Build.VERSION.SDK_INT < 33) {
      // The device address comes from the ScanResult extra, and any failure yields an empty string
      // that cannot match; the association id is then looked up again by MAC.
      @Suppress("DEPRECATION")
      val address = data?.getParcelableExtra<ScanResult>(CompanionDeviceManager.EXTRA_DEVICE)
        ?.runCatching { device.address }?.getOrNull().orEmpty()
      val associationId = HealthCompanionRuntime.associatedId(context, request.expected.mac)
      if (associationId != null && address.equals(request.expected.mac, ignoreCase = true) &&
        HealthCompanionRuntime.remember(context, request.expected.copy(associationId = associationId))
      ) {
        finish("associated")
      } else finish("unavailable")
    }
    return true
  }

  private fun finish(status: String) {
    // finish does nothing when no request is pending, so the timeout, callbacks and lifecycle
    // paths can all call it without answering a result twice.
    val request = pending ?: return
    pending = null
    timeout?.let(handler::removeCallbacks)
    timeout = null
    request.result.success(mapOf("status" to status))
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    binding.addActivityResultListener(this)
  }

  /**
   * Only the listener is dropped here, so a pending request survives a configuration change and is
   * picked up again on reattach.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }
  override fun onDetachedFromActivity() {
    onDetachedFromActivityForConfigChanges()
    finish("unavailable")
  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    finish("unavailable")
    channel?.setMethodCallHandler(null)
    channel = null
  }

  /**
   * Identifies the confirmation dialog's result among other activity results.
   */
  private companion object { const val REQUEST_CODE = 19537 }
}
