package co.lordaria.flutter_contacts.common

import android.database.Cursor

/** Reads a column by name; a missing column or a null value reads as null (or the default). */
object CursorHelpers {

    fun getString(cursor: Cursor, column: String, default: String): String =
        getStringOrNull(cursor, column) ?: default

    fun getStringOrNull(cursor: Cursor, column: String): String? =
        index(cursor, column)?.let { cursor.getString(it) }

    fun getIntOrNull(cursor: Cursor, column: String): Int? =
        index(cursor, column)?.let { cursor.getInt(it) }

    fun getLongOrNull(cursor: Cursor, column: String): Long? =
        index(cursor, column)?.let { cursor.getLong(it) }

    private fun index(cursor: Cursor, column: String): Int? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else index
    }
}
