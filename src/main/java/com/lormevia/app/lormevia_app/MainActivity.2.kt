package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.alipay.sdk.app.PayTask
import com.lormevia.app.lormevia_app.face.FaceCapturePlugin
import com.lormevia.app.lormevia_app.sleep.NightSoundPlugin
import com.lormevia.app.lormevia_app.tongue.TongueContourPlugin
import com.ryanheise.audioservice.AudioServiceActivity
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity: AudioServiceActivity() {
    private var sxrBleController: SxrBleController? = null
    private val sxrEventSinkOwner: Any
    private val sxrUiSinkOwner: Any
    private val bleEventChannelOwnerId: String

    private var lifeCompanionController: LifeCompanionBleController? = null
    private var lifeCompanionScanCallback: ScanCallback? = null

    @Throws(InterruptedException::class)
    private fun scanLifeCompanions(timeoutMs: Long, namePrefix: String): List<Map<String, Any?>> {
        if (!hasLifeCompanionScanPermission()) {
            throw IllegalStateException("请先授予精确定位及蓝牙扫描和连接权限")
        }
        if (!BleScanEnvironment.locationEnabled(this)) {
            throw IllegalStateException("请先开启系统定位服务")
        }
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: throw IllegalStateException("当前设备不支持蓝牙")
        val adapter = manager.adapter ?: throw IllegalStateException("当前设备不支持蓝牙")
        if (!adapter.isEnabled) {
            throw IllegalStateException("请先开启系统蓝牙")
        }
        val scanner = adapter.bluetoothLeScanner ?: throw IllegalStateException("蓝牙扫描器不可用")
        // Keyed by address, so repeated advertisements from one device collapse into one entry.
        // The latest result overwrites the earlier one, but the entry keeps its first-seen
        // position. Callbacks write while the scanning thread reads at the end, so every access
        // holds the map's lock.
        val results = linkedMapOf<String, MutableMap<String, Any?>>()
        // For example, "AILL, DLFU" gives ["AILL", "DLFU"]. An empty string or one made only of
        // commas gives an empty list, which disables name filtering.
        val namePrefixes = namePrefix.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val remoteId = result.device.address?.trim().orEmpty()
                if (remoteId.isEmpty()) return
                // On S and later, the device name is preferred and the advertised name is the
                // fallback. Below S, only the advertised name is read.
                val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    result.device.name ?: result.scanRecord?.deviceName.orEmpty()
                } else {
                    result.scanRecord?.deviceName.orEmpty()
                }
                val expectedPrefixes = namePrefixes
                // When prefixes are given, a device with no name has an empty name, matches no
                // prefix and is dropped. Matching ignores case.
                if (expectedPrefixes.isNotEmpty() &&
                    !expectedPrefixes.any { name.startsWith(it, ignoreCase = true) }
                ) return
                val item = mapOf(
                    "remoteId" to remoteId,
                    "name" to name,
                    "rssi" to result.rssi,
                    "serviceUuids" to result.scanRecord?.serviceUuids
                        ?.mapNotNull { uuid -> uuid?.uuid?.toString()?.lowercase() }
                        .orEmpty(),
                )
                synchronized(results) {
                    results[remoteId] = item.toMutableMap()
                }
            }
        }
        // The callback is published so that stopLifeCompanionScan can stop the radio early. The
        // sleep below still runs to its end, so the call returns whatever arrived before the stop.
        lifeCompanionScanCallback = callback
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            scanner.startScan(null, settings, callback)
            // The duration is clamped to 1–30 s. The "scan" channel already limits it to
            // 2000–20000 ms.
            Thread.sleep(timeoutMs.coerceIn(1000L, 30000L))
        } catch (exception: SecurityException) {
            throw IllegalStateException("蓝牙扫描权限不可用", exception)
        } finally {
            try {
                scanner.stopScan(callback)
            } catch (_: Throwable) {
            }
            // This is an identity check, so a scan that finishes late never clears the callback of
            // a newer scan that replaced it.
            if (lifeCompanionScanCallback === callback) {
                lifeCompanionScanCallback = null
            }
        }
        // Entries are copied under the lock because callbacks may still arrive briefly after
        // stopScan.
        return synchronized(results) { results.values.map { HashMap(it) } }
    }

    private fun stopLifeCompanionScan() {
        // The field is cleared before stopping, so a second call, or one made when no scan is
        // running, does nothing.
        val callback = lifeCompanionScanCallback ?: return
        lifeCompanionScanCallback = null
        try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null when no connectionSession is passed. A missing historyGeneration or todayNight
     * becomes -1.
     */
    private fun recoveryDecisionContext(call: MethodCall): F01SleepRecoveryContext? {
        val connectionSessionId = call.argument<Number>("connectionSession")?.toLong() ?: return null
        return F01SleepRecoveryContext(
            connectionSessionId = connectionSessionId,
            historyGeneration = call.argument<Number>("historyGeneration")?.toLong() ?: -1L,
            todayNight = call.argument<Number>("todayNight")?.toLong() ?: -1L,
        )
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(GoogleAuthPlugin())
        flutterEngine.plugins.add(NightSoundPlugin())
        flutterEngine.plugins.add(TongueContourPlugin())
        flutterEngine.plugins.add(FaceCapturePlugin())
        flutterEngine.plugins.add(TcmInquirySpeechPlugin())
        flutterEngine.plugins.add(LifeCompanionWifiSetupPlugin())
        EngineScopedHealthDatabasePlugin.install(flutterEngine)
        flutterEngine.plugins.add(HomeHeaderDisplayMetricsPlugin())
        flutterEngine.plugins.add(FamilyCareQrPlugin())
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "lormevia/family_location_map",
            FamilyLocationMapPlatformViewFactory(flutterEngine.dartExecutor.binaryMessenger),
        )
        // These bridges register against the same messenger as the channels below.
        ActivityAttentionContext.register(this, flutterEngine.dartExecutor.binaryMessenger)
        Sr09FlutterBridge.register(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        StressWalkReminderReceiver.register(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        // The SxrBleController comes from NativeBleRuntime rather than from this activity. It is
        // kept in a field and also used directly by the sxr_ble handler.
        val sxrController = NativeBleRuntime.sxr(applicationContext)
        sxrBleController = sxrController
        // The foreground state is reported only after privacy consent has been accepted.
        if (isPrivacyConsentAccepted()) {
            sxrController.setAppInForeground(true)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/wellness_context",
        ).setMethodCallHandler { call, result ->
            WellnessContextBridge.handleMethodCall(call, result)
        }
        val sxrBleChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "sxr_ble",
        )

        val womenHealthChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/womens_health_privacy",
        )
        womenHealthChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "setAllowed" -> {
                    // The flag is stored as true only when "allowed" is exactly true. A missing or
                    // non-boolean value stores false.
                    getSharedPreferences("lormevia_bio_memory", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(
                            "BLE_08_AUXILIARY_ACTIVE",
                            call.argument<Boolean>("allowed") == true,
                        )
                        .apply()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }

        // 支付宝支付 MethodChannel
        val alipayChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/alipay_pay",
        )

        // App 自更新 MethodChannel
        val appUpgradeChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/app_upgrade",
        )

        registerAppUpgradeNetworkChannels(flutterEngine.dartExecutor.binaryMessenger)

        val mediaChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/media",
        )

        val lifeCompanionChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "life_companion_ble",
        )
        val lifeCompanionRuntimeChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/life_companion_runtime",
        )

        // Any legacy keep-alive is cleared before the runtime status emitter and handlers are
        // installed.
        SampleBleService.clearLegacyCompanionKeepAlive(applicationContext)

        // The emitter may be called from any thread, but the channel is invoked only on the UI
        // thread. A dispatch failure is logged and never reaches the runtime.
        LifeCompanionNativeRuntime.setStatusEmitter { status ->
            runOnUiThread {
                try {
                    lifeCompanionRuntimeChannel.invokeMethod("onRuntimeStatus", status)
                } catch (error: Throwable) {
                    Log.w("LifeCompanionRuntime", "runtime status dispatch failed", error)
                }
            }
        }
        val lifeCompanionBleController = LifeCompanionBleController(applicationContext)
        lifeCompanionController = lifeCompanionBleController
        lifeCompanionRuntimeChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getSnapshot" -> result.success(LifeCompanionNativeRuntime.statusSnapshot())
                "start" -> {
                    result.success(LifeCompanionNativeRuntime.start(applicationContext))
                }
                "prepare" -> {
                    result.success(LifeCompanionNativeRuntime.prepare(applicationContext))
                }
                "stop" -> {
                    result.success(LifeCompanionNativeRuntime.stop(applicationContext))
                }
                "requestRefresh" -> {
                    result.success(
                        LifeCompanionNativeRuntime.requestRefresh(
                            applicationContext,
                            call.argument<String>("reason") ?: "dart-request",
                        ),
                    )
                }
                "updateConfiguration" -> {
                    result.success(LifeCompanionNativeRuntime.updateConfiguration(applicationContext))
                }
                "markConnected" -> {
                    result.success(LifeCompanionNativeRuntime.markConnected())
                }
                "markDisconnected" -> {
                    result.success(LifeCompanionNativeRuntime.markDisconnected(call.argument<String>("reason")))
                }
                "completeRefresh" -> {
                    result.success(
                        LifeCompanionNativeRuntime.completeRefresh(
                            call.argument<String>("status") ?: "success",
                            call.argument<Number>("durationMs")?.toLong() ?: 0L,
                            call.argument<String>("reason"),
                        ),
                    )
                }
                "isRuntimeActive" -> result.success(LifeCompanionNativeRuntime.isRuntimeActive())
                else -> result.notImplemented()
            }
        }

        // ── F01 BLE MethodChannel + EventChannel ──

        // EventChannel for forwarding F01 native events to Dart
        val sxrEventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "sxr_ble_events",
        )
        val sxrUiStatusChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ble_ui_status",
        )
        sxrEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                Log.i(
                    "BleEventChain",
                    "event_channel stage=on_listen vendor=f01 owner=$bleEventChannelOwnerId"
                )
                // Each event is delivered on the UI thread. A failure delivering one event is
                // logged and does not stop later events.
                val deliver: (Map<String, Any?>) -> Unit = { event ->
                    runOnUiThread {
                        val type = event["type"]?.toString() ?: ""
                        try {
                            sink.success(event)
                            // Only event types selected by this predicate are traced, which keeps
                            // the log volume down.
                            if (shouldTraceNativeBleEventDelivery(type)) {
                                Log.i(
                                    "BleEventChain",
                                    "event_channel stage=delivered vendor=f01 owner=$bleEventChannelOwnerId eventId=${event["eventId"]} eventSession=${event["eventSessionId"]} type=$type"
                                )
                            }
                        } catch (error: Throwable) {
                            Log.w(
                                "BleEventChain",
                                "event_channel stage=delivery_error vendor=f01 owner=$bleEventChannelOwnerId eventId=${event["eventId"]} type=$type",
                                error
                            )
                        }
                    }
                }
                // The subscriptionId from the listen arguments is stored with the sink so that a
                // later cancel can be matched against it.
                NativeBleRuntime.setSxrEventSink(
                    applicationContext,
                    sxrEventSinkOwner,
                    deliver,
                    (arguments as? Map<*, *>)?.get("subscriptionId") as? String,
                )
            }

            override fun onCancel(arguments: Any?) {
                val subscriptionId = (arguments as? Map<*, *>)?.get("subscriptionId") as? String
                // A cancel for a subscription this owner no longer holds is ignored
                if (subscriptionId != null &&
                    !NativeBleRuntime.hasSxrEventSubscription(sxrEventSinkOwner, subscriptionId)
                ) {
                    return
                }
                Log.i(
                    "BleEventChain",
                    "event_channel stage=on_cancel vendor=f01 owner=$bleEventChannelOwnerId"
                )
                // A cancel without a subscriptionId always clears this owner's sink.
                NativeBleRuntime.setSxrEventSink(applicationContext, sxrEventSinkOwner, null)
            }
        })
        sxrUiStatusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                Log.i(
                    "BleEventChain",
                    "ui_status_channel stage=on_listen vendor=f01 owner=$bleEventChannelOwnerId"
                )
                // Unlike the event channel, every UI status delivery is logged.
                NativeBleRuntime.setSxrUiSink(applicationContext, sxrUiSinkOwner) { uiStatus ->
                    runOnUiThread {
                        try {
                            sink.success(uiStatus)
                            Log.i(
                                "BleEventChain",
                                "ui_status_channel stage=delivered vendor=f01 owner=$bleEventChannelOwnerId id=${uiStatus["id"]} status=${uiStatus["status"]} connected=${uiStatus["connected"]}"
                            )
                        } catch (error: Throwable) {
                            Log.w(
                                "BleEventChain",
                                "ui_status_channel stage=delivery_error vendor=f01",
                                error
                            )
                        }
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
                Log.i(
                    "BleEventChain",
                    "ui_status_channel stage=on_cancel vendor=f01 owner=$sxrUiSinkOwner"
                )
                NativeBleRuntime.setSxrUiSink(applicationContext, sxrUiSinkOwner, null)
            }
        })

        lifeCompanionChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "scan" -> {
                    // Before privacy consent is accepted, a scan returns an empty list instead of
                    // an error, and Bluetooth is never touched.
                    if (!isPrivacyConsentAccepted()) {
                        result.success(emptyList<Map<String, Any?>>())
                        return@setMethodCallHandler
                    }
                    // The default is 6 s, clamped to 2–20 s. For example, 30 becomes 20, which
                    // gives 20000 ms to scanLifeCompanions.
                    val timeoutSeconds =
                        (call.argument<Number>("timeoutSeconds")?.toLong() ?: 6L).coerceIn(2L, 20L)
                    // This may be a comma-separated list of prefixes. Without it, only names
                    // starting with AILL are returned.
                    val prefix = call.argument<String>("namePrefix") ?: "AILL"
                    // The scan blocks by sleeping, so it runs on its own daemon thread, which
                    // never keeps the process alive. The reply is sent back on the UI thread.
                    Thread {
                        try {
                            val items = scanLifeCompanions(timeoutSeconds * 1000L, prefix)
                            runOnUiThread { result.success(items) }
                        } catch (error: Throwable) {
                            runOnUiThread {
                                result.error("scan_failed", error.message ?: error.toString(), null)
                            }
                        }
                    }.apply {
                        name = "LifeCompanionScan"
                        isDaemon = true
                    }.start()
                }
                "stopScan" -> {
                    stopLifeCompanionScan()
                    result.success(null)
                }
                "connect" -> {
                    // A missing remoteId is answered with connect_invalid, and the controller is
                    // not called.
                    val remoteId = call.argument<String>("remoteId")
                        ?: return@setMethodCallHandler result.error(
                            "connect_invalid",
                            "remoteId 不能为空",
                            null,
                        )
                    result.success(
                        lifeCompanionBleController.connect(
                            remoteId,
                            call.argument<Boolean>("likelyDlfu") ?: false,
                        )
                    )
                }
                "disconnect" -> {
                    lifeCompanionBleController.disconnect(call.argument<String>("remoteId"))
                    result.success(null)
                }
                "hasConnectedDevice" -> {
                    result.success(
                        call.argument<String>("remoteId")?.let {
                            lifeCompanionBleController.isConnected(it)
                        } ?: true
                    )
                }
                "wake" -> {
                    result.success(
                        lifeCompanionBleController.acknowledge(
                            call.argument<String>("remoteId"),
                            "wake",
                        )
                    )
                }
                "doze" -> {
                    result.success(
                        lifeCompanionBleController.acknowledge(
                            call.argument<String>("remoteId"),
                            "doze",
                        )
                    )
                }
                "loadTcmSyncSnapshot", "loadTcmLatest" -> {
                    // The caller's arguments are copied first, so keys from the controller
                    // snapshot override matching caller keys.
                    val data = lifeCompanionPayloadMap(call.arguments).toMutableMap()
                    data.putAll(lifeCompanionBleController.loadTcmSnapshot())
                    result.success(data)
                }
                "syncTcmHistory" -> {
                    // Same merge order as the snapshot load: controller history values win over
                    // caller arguments.
                    val data = lifeCompanionPayloadMap(call.arguments).toMutableMap()
                    data.putAll(lifeCompanionBleController.syncTcmHistory())
                    result.success(data)
                }
                "invokeHealthBleCommand" -> {
                    // Both branches answer with an error; this channel never forwards a raw
                    // command to the device.
                    if (!HealthBleCommands.allows(call.method, call.arguments)) {
                        result.error(
                            "forbidden_health_write",
                            "electronic carrier bridge only allows read, sync, and connection commands",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    result.error(
                        "unsupported",
                        "医疗原始控制命令需通过厂商 SDK 状态机处理",
                        null,
                    )
                }
                "enablePayReads" -> {
                    lifeCompanionBleController.enablePayReads()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // ── SxrBleController MethodChannel ──
        sxrBleChannel.setMethodCallHandler { call, result ->
            sxrController.handleMethodCall(call, result)
        }

        // 支付宝支付处理
        alipayChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "pay" -> {
                    // A missing orderString is treated as empty and rejected before any thread
                    // starts.
                    val orderString = call.argument<String>("orderString") ?: ""
                    if (orderString.isEmpty()) {
                        result.error("INVALID_ARGS", "orderString is empty", null)
                        return@setMethodCallHandler
                    }
                    Log.i("AlipayPayment", "pay called, thread: ${Thread.currentThread().name}")
                    val currentActivity = this@MainActivity
                    // payV2 waits until the payment flow ends, so it runs on a daemon worker
                    // thread. The result is sent back on the UI thread.
                    Thread {
                        try {
                            val alipay = PayTask(currentActivity)
                            val payResult = alipay.payV2(orderString, true)
                            Log.i("AlipayPayment", "payV2 success: resultStatus=${payResult["resultStatus"]}")
                            runOnUiThread { result.success(payResult) }
                        } catch (e: Throwable) {
                            Log.e("AlipayPayment", "payV2 failed: ${e.message}", e)
                            runOnUiThread { result.error("PAY_ERROR", e.message ?: "支付异常", null) }
                        }
                    }.apply {
                        name = "AlipayPayment"
                        isDaemon = true
                    }.start()
                }
                else -> result.notImplemented()
            }
        }

        // App 自更新处理
        appUpgradeChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "install" -> {
                    val apkPath = call.argument<String>("apkPath") ?: ""
                    if (apkPath.isEmpty()) {
                        result.error("INVALID_ARGS", "apkPath is empty", null)
                        return@setMethodCallHandler
                    }
                    val apkFile = File(apkPath)
                    if (!apkFile.exists()) {
                        result.error("FILE_NOT_FOUND", "APK file not found: $apkPath", null)
                        return@setMethodCallHandler
                    }
                    // Android 8.0+ 检查安装权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!packageManager.canRequestPackageInstalls()) {
                            result.error("NEED_PERMISSION", "需要授予安装未知来源应用的权限", null)
                            return@setMethodCallHandler
                        }
                    }
                    try {
                        val uri: Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "${packageName}.fileprovider",
                                apkFile,
                            )
                        } else {
                            uri = Uri.fromFile(apkFile)
                        }
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            // NEW_TASK lets the installer start in its own task.
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(intent)
                        // Success means only that the installer was launched, not that the install
                        // completed.
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_ERROR", e.message ?: "安装失败", null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // 媒体扫描处理
        mediaChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "scanFile" -> {
                    val filePath = call.argument<String>("filePath") ?: ""
                    if (filePath.isEmpty()) {
                        result.error("INVALID_ARGS", "filePath is empty", null)
                        return@setMethodCallHandler
                    }
                    val file = File(filePath)
                    if (!file.exists()) {
                        result.error("FILE_NOT_FOUND", "file not found: $filePath", null)
                        return@setMethodCallHandler
                    }
                    try {
                        // The scan runs asynchronously. Success is returned before it finishes,
                        // and the completion callback only logs.
                        android.media.MediaScannerConnection.scanFile(
                            this@MainActivity,
                            arrayOf(filePath),
                            null,
                        ) { path, uri ->
                            android.util.Log.d("MediaScan", "scanned: $path -> $uri")
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("SCAN_ERROR", e.message ?: "媒体扫描失败", null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // ── RW BLE MethodChannel + EventChannel ──

        val rwBleChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "rw_ble",
        )
        val rwBleEventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "rw_ble_events",
        )
        val rwBleUiStatusChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "rw_ble_ui_status",
        )

        // rw_ble_events EventChannel
        rwBleEventChannel.setStreamHandler(RwBleEventStreamHandler())

        // rw_ble_ui_status EventChannel
        rwBleUiStatusChannel.setStreamHandler(RwBleUiStatusStreamHandler())

        // rw_ble MethodChannel — 委托给单例 RwBleController
        rwBleChannel.setMethodCallHandler { call, result ->
            RwBleController.getInstance().handleMethodCall(call, result)
        }

        // ── Android Widget 数据同步 MethodChannel ──
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/home_widget",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "update" -> {
                    // A missing steps or calories value is sent to the widget as 0.
                    val steps = call.argument<Int>("steps") ?: 0
                    val calories = call.argument<Int>("calories") ?: 0
                    HealthSummaryWidget.updateWidget(applicationContext, steps, calories)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        BackgroundSyncControl.register(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        // This plugin is added after the channels above are registered, unlike the plugins added
        // at the start.
        flutterEngine.plugins.add(HealthCompanionPlugin())

        // ── Vendor Push MethodChannel — 厂商推送通道管理 ──
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/vendor_push",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "registerJPush" -> {
                    // JPush 注册在 Flutter 端完成
                    result.success(mapOf("status" to "jpush_managed_by_flutter"))
                }
                "peekVendorToken" -> {
                    // Null means no token is cached. Null token or error fields are replaced with
                    // empty strings so Dart always receives strings.
                    val tokenResult = VendorPushClient.peekToken(applicationContext)
                    if (tokenResult != null) {
                        result.success(mapOf(
                            "status" to "available",
                            "method" to tokenResult.method,
                            "token" to (tokenResult.token ?: ""),
                            "errorMessage" to (tokenResult.errorMessage ?: ""),
                            "deviceBrand" to android.os.Build.BRAND.lowercase(),
                        ))
                    } else {
                        result.success(mapOf(
                            "status" to "no_cached_token",
                            "deviceBrand" to android.os.Build.BRAND.lowercase(),
                        ))
                    }
                }
                else -> result.notImplemented()
            }
        }

        // ── 推送事件 MethodChannel ──
        val pushEventChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/push_event",
        )
        // The receiver gets the channel before its handler is set. Pushes forwarded to Dart
        // therefore go through this same channel that carries the acks.
        LormeviaJPushReceiver.setPushEventChannel(pushEventChannel)
        pushEventChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "ack" -> {
                    // Flutter 侧确认收到推送后回调
                    val pushId = call.argument<String>("push_id") ?: ""
                    // An ack is only logged. A missing push_id is logged as empty.
                    android.util.Log.d("LormeviaPush", "Flutter acked push: $pushId")
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
