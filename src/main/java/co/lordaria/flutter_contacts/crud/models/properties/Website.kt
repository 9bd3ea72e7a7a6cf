/*
 * Maps one website row to a Website whose url is the URL column, or an empty string when absent.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class Website(val url: String) {
    companion object {
        fun fromCursor(cursor: Cursor): Website =
            Website(CursorHelpers.getString(cursor, CommonDataKinds.Website.URL, ""))
    }
}
