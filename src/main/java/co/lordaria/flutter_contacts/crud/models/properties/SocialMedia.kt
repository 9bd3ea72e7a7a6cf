/*
 * Maps one instant-messaging row to a SocialMedia whose userName is the DATA column, or empty when
 * absent.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class SocialMedia(val userName: String) {
    companion object {
        fun fromCursor(cursor: Cursor): SocialMedia =
            SocialMedia(CursorHelpers.getString(cursor, CommonDataKinds.Im.DATA, ""))
    }
}
