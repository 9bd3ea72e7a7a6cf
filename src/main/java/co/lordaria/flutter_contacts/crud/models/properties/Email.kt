/*
 * Maps one email row to an Email; a missing or null address column gives an empty string.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class Email(val address: String) {
    companion object {
        fun fromCursor(cursor: Cursor): Email =
            Email(CursorHelpers.getString(cursor, CommonDataKinds.Email.ADDRESS, ""))
    }
}
