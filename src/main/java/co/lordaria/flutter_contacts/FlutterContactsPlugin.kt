/*
 * Routes method calls from a Flutter channel to handler objects, one new handler per call.
 * onAttachedToEngine stores the application context, creates a single-thread executor and
 * registers this object on the channel. onMethodCall picks a handler by method name and hands it
 * the call and result. onDetachedFromEngine unregisters, shuts the executor down and clears all
 * three fields. Every handler shares that context and executor, so calls queue on one background
 * thread in arrival order. A call that arrives after detach gets an "unavailable" error and no
 * handler.
 */
package co.lordaria.flutter_contacts

import android.content.Context

import co.lordaria.flutter_contacts.accounts.impl.ShowDefaultPickerImpl
import co.lordaria.flutter_contacts.blockednumbers.impl.BlockNumbersImpl
import co.lordaria.flutter_contacts.blockednumbers.impl.GetAllImpl
import co.lordaria.flutter_contacts.blockednumbers.impl.IsBlockedImpl
import co.lordaria.flutter_contacts.blockednumbers.impl.UnblockNumbersImpl
import co.lordaria.flutter_contacts.common.BaseHandler

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the contacts plugin's channel: each method gets its handler, which runs on one background
 * thread and replies on the main thread.
 */
class FlutterContactsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var executor: ExecutorService? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        executor = Executors.newSingleThreadExecutor()
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Local copies let Kotlin smart-cast them to non-null, which it cannot do with the mutable
        // fields themselves.
        val context = context
        val executor = executor
        if (context == null || executor == null) {
            result.error("unavailable", "The plugin is detached", null)
            return
        }
        val handler: BaseHandler = when (call.method) {
            "blockedNumbers.getAll" -> GetAllImpl(context, executor)
            "blockedNumbers.isBlocked" -> IsBlockedImpl(context, executor)
            "blockedNumbers.blockNumbers" -> BlockNumbersImpl(context, executor)
            "blockedNumbers.unblockNumbers" -> UnblockNumbersImpl(context, executor)
            "accounts.showDefaultPicker" -> ShowDefaultPickerImpl(context, executor)
            else -> {
                // An unknown method name gets notImplemented and no handler, so nothing is queued
                // on the executor.
                result.notImplemented()
                return
            }
        }
        handler.handle(call, result)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering first stops new calls from reaching onMethodCall. shutdown still lets
        // tasks that are already queued run to the end.
        channel?.setMethodCallHandler(null)
        channel = null
        executor?.shutdown()
        executor = null
        context = null
    }

    companion object {
        /** Named after the plugin's package: nothing in the tree names this channel. */
        const val CHANNEL = "co.lordaria.flutter_contacts"
    }
}
