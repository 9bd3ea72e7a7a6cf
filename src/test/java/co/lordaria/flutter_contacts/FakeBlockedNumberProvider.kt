package co.lordaria.flutter_contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.BlockedNumberContract
import android.provider.BlockedNumberContract.BlockedNumbers

/**
 * The device's blocked-number provider as the framework's BlockedNumberContract reaches it: rows of
 * original and E.164 numbers, and the "is_blocked" / "unblock" calls matching either form.
 */
class FakeBlockedNumberProvider : ContentProvider() {
    /**
     * first is the original number, second the E.164 form, which may be null.
     */
    val rows = mutableListOf<Pair<String, String?>>()
    /**
     * Tests flip this to make the provider refuse the plugin.
     */
    var refuse = false

    override fun onCreate() = true

    private fun check() {
        if (refuse) throw SecurityException("Caller must be the default dialer or SMS app")
    }

    /**
     * Exact string comparison with no normalising, so "(202) 555-0143" matches only the original
     * column.
     */
    private fun matches(row: Pair<String, String?>, number: String) = row.first == number || row.second == number

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        check()
        rows.add(values!!.getAsString(BlockedNumbers.COLUMN_ORIGINAL_NUMBER) to values.getAsString(BlockedNumbers.COLUMN_E164_NUMBER))
        // The returned Uri ends in the row count after the insert, so the first insert gives /1.
        return Uri.withAppendedPath(uri, rows.size.toString())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        check()
        // Every requested column other than the original-number column gets the E.164 value.
        val cursor = MatrixCursor(projection)
        rows.forEach { (original, e164) ->
            cursor.addRow(projection!!.map { if (it == BlockedNumbers.COLUMN_ORIGINAL_NUMBER) original else e164 })
        }
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check()
        return when (method) {
            // Both methods dereference arg, so a null number throws.
            BlockedNumberContract.METHOD_IS_BLOCKED ->
                Bundle().apply { putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, rows.any { matches(it, arg!!) }) }
            BlockedNumberContract.METHOD_UNBLOCK -> {
                val before = rows.size
                // Removes each row matching either form and replies with how many went, for
                // example 1 for a single matching row.
                rows.removeAll { matches(it, arg!!) }
                Bundle().apply { putInt(BlockedNumberContract.RES_NUM_ROWS_DELETED, before - rows.size) }
            }
            else -> Bundle()
        }
    }

    /**
     * update and delete change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null
}
