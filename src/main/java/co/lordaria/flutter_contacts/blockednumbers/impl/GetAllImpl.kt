/*
 * Reads every row of the system blocked-numbers table and returns the rows to Dart as a list of
 * Phone JSON maps. handleImpl walks the cursor and hands each row to parsePhone, which builds a
 * Phone or returns null. Null rows are removed before the result is posted.
 */
package co.lordaria.flutter_contacts.blockednumbers.impl

import android.content.Context
import android.database.Cursor
import android.provider.BlockedNumberContract

import co.lordaria.flutter_contacts.common.BaseHandler
import co.lordaria.flutter_contacts.common.CursorHelpers
import co.lordaria.flutter_contacts.crud.models.properties.Phone

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService

class GetAllImpl(context: Context, executor: ExecutorService) : BaseHandler(context, executor) {

    override val securityErrorCode = "security_error"

    override fun handleImpl(call: MethodCall, result: MethodChannel.Result) {
        // If the query returns a null cursor, the elvis turns it into an empty list. use closes
        // the cursor once the rows are built.
        val blocked = context.contentResolver.query(
            BlockedNumberContract.BlockedNumbers.CONTENT_URI,
            arrayOf(
                BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER
            ),
            null,
            null,
            null
        )?.use { cursor ->
            val rows: List<Phone?> = if (!cursor.moveToFirst()) {
                // If moveToFirst returns false, the table has no rows, so the loop is skipped.
                emptyList()
            } else {
                buildList {
                    // do-while reads the current row before advancing, so the first row, already
                    // selected by moveToFirst, is included.
                    do {
                        add(parsePhone(cursor))
                    } while (cursor.moveToNext())
                }
            }
            rows.filterNotNull()
        } ?: emptyList()

        postResult(result, blocked.map { it.toJson() })
    }

    // Returns null when the row has neither an original nor an E.164 number.
    private fun parsePhone(cursor: Cursor): Phone? {
        val original = CursorHelpers.getStringOrNull(
            cursor,
            BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER
        )
        val e164 = CursorHelpers.getStringOrNull(
            cursor,
            BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER
        )
        if (original == null && e164 == null) return null
        // The number shown prefers the original. For example, original null with E.164
        // '+15551234567' gives Phone('+15551234567', '+15551234567'). When both are present, each
        // keeps its own value.
        return Phone(original ?: e164 ?: "", e164)
    }
}
