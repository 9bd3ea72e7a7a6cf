/*
 * Maps one phone row to a Phone and turns it into a map for the channel.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

/** A phone number row; normalizedNumber is the E.164 form when known. */
data class Phone(
    val number: String,
    val normalizedNumber: String?,
    val label: String? = null,
) {
    /**
     * The keys match the property names, and a null normalizedNumber or label stays as a null
     * entry.
     */
    fun toJson(): Map<String, Any?> = mapOf(
        "number" to number,
        "normalizedNumber" to normalizedNumber,
        "label" to label,
    )

    companion object {
        // NUMBER falls back to an empty string, while NORMALIZED_NUMBER and LABEL stay null when
        // absent.
        fun fromCursor(cursor: Cursor): Phone = Phone(
            CursorHelpers.getString(cursor, CommonDataKinds.Phone.NUMBER, ""),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Phone.NORMALIZED_NUMBER),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Phone.LABEL),
        )
    }
}
