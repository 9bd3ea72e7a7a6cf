/*
 * Maps one organization row to an Organization holding company, title and department.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class Organization(val company: String?, val title: String?, val department: String?) {
    companion object {
        /** Null when the row holds none of the three. */
        fun fromCursor(cursor: Cursor): Organization? {
            val organization = Organization(
                CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Organization.COMPANY),
                CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Organization.TITLE),
                CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Organization.DEPARTMENT),
            )
            // Data-class equality compares all three fields, so an all-null row gives null. A row
            // with only a title, for example, is kept.
            return if (organization == Organization(null, null, null)) null else organization
        }
    }
}
