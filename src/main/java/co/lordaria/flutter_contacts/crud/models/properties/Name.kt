package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

/** The structured name and the nickname, which come from two different rows of a contact. */
data class Name(
    val first: String? = null,
    val middle: String? = null,
    val last: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
    val nickname: String? = null,
) {
    companion object {
        /** Adds this row (a structured-name row or a nickname row) to what earlier rows gave. */
        fun fromCursor(cursor: Cursor, current: Name?): Name? {
            val name = current ?: Name()
            return if (CursorHelpers.getString(cursor, "mimetype", "") == CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) {
                name.copy(nickname = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Nickname.NAME))
            } else {
                name.copy(
                    first = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredName.GIVEN_NAME),
                    middle = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredName.MIDDLE_NAME),
                    last = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredName.FAMILY_NAME),
                    prefix = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredName.PREFIX),
                    suffix = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredName.SUFFIX),
                )
            }
        }
    }
}
