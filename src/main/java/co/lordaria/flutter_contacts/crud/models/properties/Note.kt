/*
 * Maps one note row to a Note, or to null when the note column is missing, null or empty.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class Note(val note: String) {
    companion object {
        /** Null for an empty note. */
        fun fromCursor(cursor: Cursor): Note? =
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Note.NOTE)?.takeIf { it.isNotEmpty() }?.let { Note(it) }
    }
}
