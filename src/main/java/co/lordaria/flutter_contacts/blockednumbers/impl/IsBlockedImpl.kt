/*
 * Answers whether a single number is blocked. It passes the raw 'number' argument to
 * BlockedNumberContract.isBlocked and returns the boolean.
 */
package co.lordaria.flutter_contacts.blockednumbers.impl

import android.content.Context
import android.provider.BlockedNumberContract

import co.lordaria.flutter_contacts.common.BaseHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

class IsBlockedImpl(context: Context, executor: ExecutorService) : BaseHandler(context, executor) {

    override val securityErrorCode = "security_error"

    override fun handleImpl(call: MethodCall, result: MethodChannel.Result) {
        // A missing 'number' argument throws here, before any lookup takes place.
        val number = call.argument<String>("number")!!
        val blocked = BlockedNumberContract.isBlocked(context, number)
        postResult(result, blocked)
    }
}
