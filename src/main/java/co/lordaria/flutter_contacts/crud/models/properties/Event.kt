package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

import co.lordaria.flutter_contacts.common.CursorHelpers

/** A date such as a birthday; year is null for a date stored without one ("--MM-dd"). */
data class Event(val year: Int?, val month: Int, val day: Int) {
    companion object {
        private val DATE = Regex("""^(\d{4}|-)-(\d{2})-(\d{2})""")

        /** Null when the start date is missing or not in one of the two forms. */
        fun fromCursor(cursor: Cursor): Event? {
            val date = CursorHelpers.getStringOrNull(cursor, CommonDataKinds.Event.START_DATE) ?: return null
            val match = DATE.find(date) ?: return null
            val (year, month, day) = match.destructured
            return Event(year.toIntOrNull(), month.toInt(), day.toInt())
        }
    }
}
