package co.lordaria.flutter_contacts.common

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

/**
 * One channel method. handle runs handleImpl on the plugin's executor; replies go back on the main
 * thread. A SecurityException replies securityErrorCode (when the handler names one), any other
 * exception replies "error".
 */
abstract class BaseHandler(protected val context: Context, private val executor: ExecutorService) {

    protected val mainHandler = Handler(Looper.getMainLooper())

    open val securityErrorCode: String? = null

    abstract fun handleImpl(call: MethodCall, result: MethodChannel.Result)

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        executor.execute {
            try {
                handleImpl(call, result)
            } catch (e: SecurityException) {
                postError(result, e.message ?: e.toString(), securityErrorCode ?: ERROR)
            } catch (e: Exception) {
                postError(result, e.message ?: e.toString())
            }
        }
    }

    protected fun postResult(result: MethodChannel.Result, value: Any?) {
        mainHandler.post { result.success(value) }
    }

    protected fun postError(result: MethodChannel.Result, message: String, code: String = ERROR) {
        mainHandler.post { result.error(code, message, null) }
    }

    private companion object {
        const val ERROR = "error"
    }
}
