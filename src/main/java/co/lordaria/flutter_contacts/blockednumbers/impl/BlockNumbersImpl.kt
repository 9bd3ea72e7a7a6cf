/*
 * Adds each given number to the system blocked-numbers table. Each row holds the number as passed,
 * plus its E.164 form whenever normalizeToE164 returns one.
 */
package co.lordaria.flutter_contacts.blockednumbers.impl

import android.content.ContentValues
import android.content.Context
import android.provider.BlockedNumberContract

import co.lordaria.flutter_contacts.blockednumbers.utils.normalizeToE164
import co.lordaria.flutter_contacts.common.BaseHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

class BlockNumbersImpl(context: Context, executor: ExecutorService) : BaseHandler(context, executor) {

    override val securityErrorCode = "security_error"

    override fun handleImpl(call: MethodCall, result: MethodChannel.Result) {
        // A missing 'numbers' argument throws at the !!. Entries that are not strings are dropped,
        // so a list such as ['123', 5] blocks only '123'.
        val numbers: List<String> = call.argument<List<*>>("numbers")!!.filterIsInstance<String>()
        numbers.forEach { number ->
            val e164 = normalizeToE164(context, number)
            val values = ContentValues().apply {
                put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number)
                // When normalization yields null, the E.164 column is left unset, and the row
                // still records the original number.
                if (e164 != null) {
                    put(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER, e164)
                }
            }
            context.contentResolver.insert(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                values
            )
        }
        // This is reached only after every insert call has returned. The caller gets null, with no
        // per-number outcome.
        postResult(result, null)
    }
}
