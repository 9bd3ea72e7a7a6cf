/*
 * Binds to the app's vendor BLE service and hands callers a ready remote interface. bind stores
 * the callback and listeners, then either reuses a live remote at once or starts a single bind.
 * When the connection arrives, onServiceConnected sets the write UUID, registers the callback and
 * fires onReady. A failed registration or a dead binding clears remote and bound, then notifies
 * onDisconnected. unbind clears both without notifying.
 */
package com.lormevia.app.lormevia_app.sr09

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback

class Sr09SdkClient(private val context: Context) {
    private val appContext = context.applicationContext
    @Volatile
    private var remote: IRemoteService? = null
    /**
     * Set by bind before binding, because onServiceConnected registers whatever callback is stored
     * at that moment.
     */
    private var callback: IServiceCallback? = null
    private var onReady: ((IRemoteService) -> Unit)? = null
    private var onDisconnected: (() -> Unit)? = null
    @Volatile
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = IRemoteService.Stub.asInterface(binder)
            remote = service
            runCatching {
                service.setUuid(emptyArray(), arrayOf(Sr09RawProtocol.WRITE_UUID), false)
                service.registerCallback2(
                    callback,
                    "YOUR_APP_ID",
                    "YOUR_APP_SECRET",
                    "YOUR_PRIVATE_KEY",
                )
                Log.i(TAG, "JY callback registered demoCredentials=true")
                onReady?.invoke(service!!)
            }.onFailure {
                Log.e(TAG, "Unable to register JY callback", it)
                remote = null
                // Undoing the bind lets a later bind call start over instead of seeing bound as
                // true.
                runCatching { appContext.unbindService(this) }
                bound = false
                onDisconnected?.invoke()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only remote is cleared: the binding stays, so the system may reconnect and call
            // onServiceConnected again.
            remote = null
            onDisconnected?.invoke()
        }

        override fun onBindingDied(name: ComponentName?) {
            remote = null
            runCatching { appContext.unbindService(this) }
            bound = false
            onDisconnected?.invoke()
        }
    }

    @Synchronized
    fun bind(
        callback: IServiceCallback,
        onReady: (IRemoteService) -> Unit,
        onDisconnected: () -> Unit,
    ): Boolean {
        this.callback = callback
        this.onReady = onReady
        this.onDisconnected = onDisconnected
        // An already connected service gets onReady right away with the new listeners, without
        // rebinding.
        remote?.let {
            onReady(it)
            return true
        }
        // A bind that is still pending returns true, and the stored onReady fires once the service
        // connects.
        if (bound) return true

        val intent = Intent(appContext, Sr09VendorBleService::class.java)
        // A bindService failure or exception leaves bound false, so the next call retries.
        bound = runCatching {
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }.getOrElse {
            Log.e(TAG, "Unable to bind JY service", it)
            false
        }
        return bound
    }

    fun service(): IRemoteService? = remote

    @Synchronized
    fun unbind() {
        // The callback is unregistered only when both service and callback exist, errors are
        // ignored, and this happens before unbinding.
        val activeService = remote
        val activeCallback = callback
        if (activeService != null && activeCallback != null) {
            runCatching {
                activeService.unregisterCallback(activeCallback)
            }
        }
        if (bound) {
            runCatching {
                appContext.unbindService(connection)
            }
        }
        bound = false
        remote = null
    }

    companion object {
        private const val TAG = "Sr09SdkClient"
    }
}
