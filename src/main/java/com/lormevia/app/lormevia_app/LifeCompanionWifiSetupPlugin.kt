/*
 * Connects a Flutter method channel to Android Wi-Fi APIs so the app can provision a device
 * through its setup hotspot. Flutter calls scan or currentNetwork to list networks, then connect
 * to join a hotspot whose SSID starts with "LifeRing-" through a WifiNetworkSpecifier request.
 * That request stores a LocalRoute, the network plus a site-local gateway, once link properties
 * arrive. request then sends HTTP calls to one of three setup paths over that network on a
 * background thread and posts each reply back to the main thread. release clears the shared
 * callback and route, and the asynchronous steps compare callback identity so that events from a
 * superseded connection are ignored or reported as cancelled.
 */
package com.lormevia.app.lormevia_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LifeCompanionWifiSetupPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    /**
     * Network callbacks, scan and connect timeouts, and replies from the background thread all run
     * on the main looper, so every Result is answered there.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so HTTP requests run one at a time in submission order;
     * onDetachedFromEngine shuts it down with shutdownNow.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Identity token for the active hotspot request: each NetworkCallback method and each posted
     * reply compares itself against it, and release sets it to null.
     */
    @Volatile private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Non-null only while the hotspot link has a site-local gateway; request refuses to run
     * without it.
     */
    @Volatile private var route: LocalRoute? = null
    /**
     * Non-null while a scan is pending, which also makes it the busy flag that makes a second scan
     * fail with setup_busy.
     */
    private var cancelScan: (() -> Unit)? = null
    /**
     * Fails a pending connect Result with setup_cancelled when release runs before the gateway is
     * known; its done guard makes it a no-op afterwards.
     */
    private var cancelConnect: (() -> Unit)? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "lormevia/companion_wifi_setup")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cancelling the scan first answers its Result and unregisters the receiver before the
        // channel handler is removed.
        cancelScan?.invoke()
        release()
        channel.setMethodCallHandler(null)
        io.shutdownNow()
    }

    /**
     * Only exceptions thrown synchronously reach these catch blocks; failures in callbacks,
     * timeouts and the background thread are answered inside each method.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "scan" -> scan(result)
                "currentNetwork" -> currentNetwork(result)
                "connect" -> connect(call, result)
                "request" -> request(call, result)
                "release" -> { release(); result.success(null) }
                else -> result.notImplemented()
            }
        } catch (_: SecurityException) {
            result.error("wifi_permission", "请允许附近设备和定位权限后重试", null)
        } catch (_: Exception) {
            result.error("wifi_setup_failed", "暂时无法连接设备热点，请重试", null)
        }
    }

    private fun currentNetwork(result: MethodChannel.Result) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wifi.connectionInfo
        // The SSID is passed on only when Wi-Fi is on, connection info exists, networkId is not
        // negative and the supplicant state is COMPLETED; a null SSID answers the call with null.
        val ssid = CompanionWifiScanRows.currentSsid(info?.ssid, wifi.isWifiEnabled &&
            info != null && info.networkId >= 0 &&
            info.supplicantState == SupplicantState.COMPLETED)
        result.success(ssid?.let { mapOf(
            "ssid" to it,
            "frequency" to info!!.frequency,
            "setup" to false,
        ) })
    }

    private fun scan(result: MethodChannel.Result) {
        if (cancelScan != null) {
            result.error("setup_busy", "正在查找网络，请稍候", null)
            return
        }
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifi.isWifiEnabled) {
            result.error("wifi_off", "请先打开手机Wi-Fi", null)
            return
        }
        // Shared by the receiver, the timeout, cancelScan and the failure path so the Result is
        // answered at most once, whichever finishes first.
        val done = AtomicBoolean(false)
        var registered = false
        lateinit var receiver: BroadcastReceiver
        lateinit var timeout: Runnable
        // Can run more than once: the registered flag prevents a second unregister, and clearing
        // cancelScan lets the next scan start.
        fun cleanup() {
            if (registered) {
                registered = false
                try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
            }
            main.removeCallbacks(timeout)
            cancelScan = null
        }
        // fresh is true only when the broadcast reported updated results. refreshRequested is
        // false only when startScan refused, for example when scans are throttled: complete(false,
        // false) then returns the cached scanResults at once with fresh=false.
        fun complete(fresh: Boolean, refreshRequested: Boolean) {
            if (!done.compareAndSet(false, true)) return
            cleanup()
            try {
                val networks = wifi.scanResults.map {
                    @Suppress("DEPRECATION")
                    CompanionWifiScanRows.Observation(it.SSID, it.level, it.frequency)
                }
                // Marks rows as setup hotspots with the same "LifeRing-" prefix that connect
                // requires.
                val selected = CompanionWifiScanRows.select(networks).map {
                    mapOf(
                        "ssid" to it.ssid,
                        "rssi" to it.rssi,
                        "frequency" to it.frequency,
                        "setup" to it.ssid.startsWith("LifeRing-"),
                    )
                }
                diagnostic("scan_complete fresh=$fresh count=${selected.size}")
                result.success(mapOf(
                    "networks" to selected,
                    "refreshRequested" to refreshRequested,
                    "fresh" to fresh,
                ))
            } catch (_: SecurityException) {
                result.error("wifi_permission", "请允许附近设备和定位权限后重试", null)
            } catch (_: Exception) {
                result.error("setup_scan_failed", "暂时无法读取网络，请重试", null)
            }
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Broadcasts with EXTRA_RESULTS_UPDATED false are ignored, leaving the 10-second
                // timeout to return cached results.
                if (i.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION &&
                    i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                    complete(true, true)
                }
            }
        }
        // Without a fresh broadcast in time, report whatever results are cached
        timeout = Runnable { complete(false, true) }
        // Lets onDetachedFromEngine end a pending scan with setup_cancelled instead of leaving the
        // Result unanswered.
        cancelScan = {
            if (done.compareAndSet(false, true)) {
                cleanup()
                result.error("setup_cancelled", "已停止查找网络", null)
            }
        }
        try {
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                ContextCompat.RECEIVER_EXPORTED,
            )
            // Set only after registration succeeds, so cleanup never unregisters a receiver that
            // was never registered.
            registered = true
            main.postDelayed(timeout, 10_000)
            @Suppress("DEPRECATION")
            if (!wifi.startScan()) complete(false, false)
        } catch (error: Exception) {
            // Covers failures from registerReceiver or startScan; the receiver and timeout are
            // removed before the error is reported.
            if (done.compareAndSet(false, true)) {
                cleanup()
                result.error(
                    if (error is SecurityException) "wifi_permission" else "setup_scan_failed",
                    "暂时无法扫描网络，请检查Wi-Fi和定位权限后重试",
                    null,
                )
            }
        }
    }

    /**
     * Needs Android 10 (API 29), where WifiNetworkSpecifier is available.
     */
    private fun connect(call: MethodCall, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.error("android_version", "此配网方式需要Android 10或以上版本", null)
            return
        }
        val ssid = call.argument<String>("ssid").orEmpty()
        val key = call.argument<String>("password").orEmpty()
        // Checked before release runs, so invalid input leaves an existing hotspot connection
        // alone; 8..63 is the WPA2 passphrase length range.
        if (!ssid.startsWith("LifeRing-") || key.length !in 8..63) {
            result.error("invalid_setup", "设备连接信息无效，请重新选择设备", null)
            return
        }
        // Drops any earlier hotspot request; its pending connect Result, if unanswered, gets
        // setup_cancelled.
        release()
        val done = AtomicBoolean(false)
        // Clamped to 3 to 30 seconds: 1000 becomes 3000, 60000 becomes 30000, and a missing value
        // gives 30000.
        val timeout = (call.argument<Int>("timeoutMs") ?: 30_000).coerceIn(3_000, 30_000)
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(key)
            .build()
        // Removing the INTERNET capability lets a hotspot without internet access satisfy the
        // request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        cancelConnect = {
            if (done.compareAndSet(false, true)) {
                result.error("setup_cancelled", "设备连接已取消", null)
            }
        }
        diagnostic("hotspot_connect_start")
        val network = object : ConnectivityManager.NetworkCallback() {
            // Only logs; success waits for link properties that carry a usable gateway.
            override fun onAvailable(network: Network) {
                if (callback === this) diagnostic("hotspot_available")
            }

            // Called when the request timeout passes or the network cannot be provided; release
            // then runs cancelConnect, which done has already made a no-op.
            override fun onUnavailable() {
                if (callback !== this) return
                if (done.compareAndSet(false, true)) {
                    result.error(
                        "setup_unavailable",
                        "未能恢复设备热点，请确认设备仍处于配网状态后重试",
                        null,
                    )
                }
                diagnostic("hotspot_unavailable")
                release()
            }

            // Runs on every link change, even after success, so route follows a new gateway while
            // the Result is answered only the first time.
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
                if (callback !== this) return
                // The device is reached through the hotspot's private gateway address
                val gateway = properties.routes
                    .firstOrNull { it.gateway?.isSiteLocalAddress == true }
                    ?.gateway
                    ?.hostAddress
                    ?: return
                route = LocalRoute(network, gateway)
                if (done.compareAndSet(false, true)) {
                    diagnostic("hotspot_route_ready")
                    // Not needed after success: done is already set, so the closure could no
                    // longer reply.
                    cancelConnect = null
                    result.success(true)
                }
            }

            // The callback stays registered after a loss, so request answers setup_disconnected
            // until link properties supply a route again.
            override fun onLost(network: Network) {
                if (callback === this && route?.network == network) {
                    route = null
                    diagnostic("hotspot_lost")
                }
            }
        }
        // Set before requestNetwork so callbacks that arrive at once pass the identity checks.
        callback = network
        try {
            // Callbacks run on the main handler, and after timeout milliseconds without a network
            // the system calls onUnavailable.
            manager().requestNetwork(request, network, main, timeout)
        } catch (error: Exception) {
            if (done.compareAndSet(false, true)) {
                result.error(
                    if (error is SecurityException) "wifi_permission" else "setup_unavailable",
                    "无法连接设备热点，请检查权限和Wi-Fi后重试",
                    null,
                )
            }
            release()
            return
        }
        // Fallback one second after the request timeout: a network that never produced a
        // site-local gateway route ends with setup_gateway. The identity check keeps a newer
        // connect attempt from being released here.
        main.postDelayed({
            if (callback === network && done.compareAndSet(false, true)) {
                release()
                result.error("setup_gateway", "未取得设备地址，请重连热点", null)
            }
        }, timeout + 1_000L)
    }

    private fun request(call: MethodCall, result: MethodChannel.Result) {
        // Snapshotted before the checks so the background work uses one route, and the final reply
        // can detect that callback changed meanwhile.
        val localRoute = route
        val boundCallback = callback
        val path = call.argument<String>("path").orEmpty()
        val key = call.argument<String>("key").orEmpty()
        val body = call.argument<String>("body")
        if (localRoute == null || boundCallback == null) {
            result.error("setup_disconnected", "设备热点已断开，请重新连接", null)
            return
        }
        // Only three paths are allowed, and the key is rejected if it has CR or LF because it is
        // sent as a header value.
        if (path !in setOf("/setup/info", "/setup/configure", "/setup/networks") ||
            key.length !in 8..63 || key.contains('\n') || key.contains('\r')) {
            result.error("invalid_request", "配网请求无效", null)
            return
        }
        // The lifering.setupGateway setting ("host:port") points requests at a setup server on
        // this machine in place of the hotspot's gateway.
        val gatewayOverride = System.getProperty(SETUP_GATEWAY_SETTING)?.trim()?.ifBlank { null }
        io.execute {
            try {
                // Without the override, the stored gateway address must still be site-local;
                // otherwise the IllegalArgumentException becomes setup_unreachable.
                if (gatewayOverride == null &&
                    !InetAddress.getByName(localRoute.gateway).isSiteLocalAddress) {
                    throw IllegalArgumentException()
                }
                // Opening the connection through the hotspot Network keeps the request off the
                // default network. A setup server on this machine is not behind the hotspot.
                val url = URL("http://${gatewayOverride ?: "${localRoute.gateway}:8766"}$path")
                val connection = (if (gatewayOverride != null) url.openConnection()
                    else localRoute.network.openConnection(url)) as HttpURLConnection
                try {
                    connection.connectTimeout = 2_000
                    // The caller's read timeout is clamped between 500 ms and the path default:
                    // 20000 on /setup/networks becomes 15000, and 100 on /setup/info becomes 500.
                    val defaultRead = if (path == "/setup/networks") 15_000 else 3_000
                    connection.readTimeout = (call.argument<Int>("readTimeoutMs") ?: defaultRead)
                        .coerceIn(500, defaultRead)
                    // A redirect therefore comes back as a non-2xx status and goes through the
                    // rejection mapping below.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("X-Setup-Key", key)
                    // A body switches the request to POST, and the 1024-byte UTF-8 limit is
                    // checked before anything is written.
                    if (body != null) {
                        val data = body.toByteArray(Charsets.UTF_8)
                        if (data.size > 1024) throw IllegalArgumentException()
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(data) }
                    }
                    val status = connection.responseCode
                    if (status !in 200..299) {
                        diagnostic("http_rejected status=$status")
                        // The order matters: 401, 403 and 409 map the same way on every path, and
                        // only after them does /setup/networks tell 404 (update required) apart
                        // from other failures.
                        val code = when {
                            status == 401 || status == 403 -> "setup_auth"
                            status == 409 -> "setup_busy"
                            path == "/setup/networks" && status == 404 -> "setup_update_required"
                            path == "/setup/networks" -> "setup_scan_failed"
                            else -> "setup_rejected"
                        }
                        val message = when {
                            status == 401 || status == 403 ->
                                "设备连接凭据未通过，请重新选择设备后重试"
                            status == 409 -> "设备正在处理另一条配网请求，请稍后重试"
                            path == "/setup/networks" && status == 404 ->
                                "请先更新机器人，再读取附近网络"
                            path == "/setup/networks" -> "机器人暂时无法查找网络，请稍后重试"
                            else -> "设备未接受连接，请重新选择设备后重试"
                        }
                        main.post { result.error(code, message, null) }
                        return@execute
                    }
                    val bytes = connection.inputStream.use { it.readBytes() }
                    // The whole body is read first and then rejected above 16 KiB, which ends as
                    // setup_unreachable.
                    if (bytes.size > 16 * 1024) throw IllegalArgumentException()
                    val response = String(bytes, Charsets.UTF_8)
                    main.post {
                        // If connect or release replaced the hotspot during the request, the
                        // caller gets setup_cancelled instead of a response from the old link.
                        if (callback !== boundCallback) {
                            result.error("setup_cancelled", "设备连接已更新，请重试", null)
                        } else result.success(response)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (_: SecurityException) {
                diagnostic("http_permission_denied")
                main.post {
                    result.error("wifi_permission", "设备连接权限已失效，请检查权限后重试", null)
                }
            } catch (_: SocketTimeoutException) {
                diagnostic("http_timeout")
                main.post {
                    result.error("setup_read_timeout", "设备暂未返回结果，正在等待连接恢复", null)
                }
            } catch (_: Exception) {
                diagnostic("http_unreachable")
                main.post {
                    result.error(
                        "setup_unreachable",
                        "暂未收到设备回执，请查看机器人屏幕或重新连接热点",
                        null,
                    )
                }
            }
        }
    }

    /**
     * Clearing callback before unregistering means any callback still delivered fails its identity
     * check; errors from unregisterNetworkCallback are ignored.
     */
    private fun release() {
        val old = callback
        callback = null
        route = null
        cancelConnect?.invoke()
        cancelConnect = null
        if (old != null) {
            try { manager().unregisterNetworkCallback(old) } catch (_: Exception) {}
        }
    }

    private fun diagnostic(stage: String) { Log.i("CompanionWifiSetup", stage) }
    private fun manager() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Pairs the hotspot Network with its gateway address as text, so request can open connections
     * bound to that network.
     */
    private data class LocalRoute(val network: Network, val gateway: String)

    companion object {
        /**
         * Name of the system property that request reads as a host:port override for the setup
         * server.
         */
        const val SETUP_GATEWAY_SETTING = "lifering.setupGateway"
    }
}
