/*
 * Maps one relation row to a Relation; a missing or null name column gives an empty name.
 */
package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

data class Relation(val name: String) {
    companion object {
        fun fromCursor(cursor: Cursor): Relation =
            Relation(CursorHelpers.getString(cursor, CommonDataKinds.Relation.NAME, ""))
    }
}
