/*
 * Maps one postal-address row of the contacts provider to an Address value.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class Address(
    val address: String,
    val street: String?,
    val city: String?,
    val state: String?,
    val postalCode: String?,
    val country: String?,
) {
    companion object {
        /**
         * The formatted address falls back to an empty string, so address is never null. Each
         * structured part stays null when its column is missing or null. REGION fills state.
         */
        fun fromCursor(cursor: Cursor): Address = Address(
            CursorHelpers.getString(cursor, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ""),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredPostal.STREET),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredPostal.CITY),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredPostal.REGION),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredPostal.POSTCODE),
            CursorHelpers.getStringOrNull(cursor, CommonDataKinds.StructuredPostal.COUNTRY),
        )
    }
}
