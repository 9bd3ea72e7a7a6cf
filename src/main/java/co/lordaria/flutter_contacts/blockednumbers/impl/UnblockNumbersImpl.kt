/*
 * Removes each given number from the system block list through BlockedNumberContract.unblock, then
 * posts null.
 */
package co.lordaria.flutter_contacts.blockednumbers.impl

import android.content.Context
import android.provider.BlockedNumberContract

import co.lordaria.flutter_contacts.common.BaseHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

class UnblockNumbersImpl(context: Context, executor: ExecutorService) : BaseHandler(context, executor) {

    override val securityErrorCode = "security_error"

    override fun handleImpl(call: MethodCall, result: MethodChannel.Result) {
        // Non-string entries are filtered out, and a missing 'numbers' argument throws at the !!.
        val numbers: List<String> = call.argument<List<*>>("numbers")!!.filterIsInstance<String>()
        // Each number is passed exactly as given, with no E.164 normalization, unlike in
        // BlockNumbersImpl.
        numbers.forEach { BlockedNumberContract.unblock(context, it) }
        postResult(result, null)
    }
}
