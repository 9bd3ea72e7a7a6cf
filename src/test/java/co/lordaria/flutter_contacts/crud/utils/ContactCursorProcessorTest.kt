/*
 * Unit tests for ContactCursorProcessor, fed MatrixCursor rows shaped like ContactsContract data
 * and contact rows instead of a real provider. The first test passes each data row through
 * processCursorRow into one MutableContact. It checks that each mimetype lands in its property,
 * that unrequested properties are dropped, and that unusable values are skipped. The second test
 * checks which contact-level columns processContactLevelFields fills for a given request set.
 */
package co.lordaria.flutter_contacts.crud.utils

import android.database.MatrixCursor
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import co.lordaria.flutter_contacts.crud.models.MutableContact
import co.lordaria.flutter_contacts.crud.models.properties.Email
import co.lordaria.flutter_contacts.crud.models.properties.Event
import co.lordaria.flutter_contacts.crud.models.properties.Name
import co.lordaria.flutter_contacts.crud.models.properties.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactCursorProcessorTest {
    // The data-row columns as ContactsContract.Data names them (data1 … data3, data5).
    private val columns = arrayOf("mimetype", "data1", "data2", "data3", "data4", "data5")

    @Test
    fun dataRowsMapByMimetypeAndOnlyRequestedPropertiesAreKept() {
        val rows = MatrixCursor(columns).apply {
            // StructuredName uses data1 for the display name, data2 for given, data3 for family
            // and data5 for middle. So "King" is expected as the middle name.
            addRow(arrayOf(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace", "Ada", "Lovelace", null, "King"))
            // The nickname fills Name.nickname of the same contact, though "nickname" is not
            // requested on its own.
            addRow(arrayOf(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "Countess", null, null, null, null))
            // Phone uses data1 for the number and data4 for the normalized number.
            addRow(arrayOf(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "020 7946 0018", null, null, "+442079460018", null))
            addRow(arrayOf(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.org", null, null, null, null))
            // "--12-10" is a date without a year and becomes Event(null, 12, 10). "someday" on the
            // next row does not parse and adds nothing.
            addRow(arrayOf(CommonDataKinds.Event.CONTENT_ITEM_TYPE, "--12-10", null, null, null, null))
            addRow(arrayOf(CommonDataKinds.Event.CONTENT_ITEM_TYPE, "someday", null, null, null, null))
            // An empty note is dropped although "note" is requested.
            addRow(arrayOf(CommonDataKinds.Note.CONTENT_ITEM_TYPE, "", null, null, null, null))
            // "website" is not requested, so this row adds nothing.
            addRow(arrayOf(CommonDataKinds.Website.CONTENT_ITEM_TYPE, "https://example.org", null, null, null, null))
        }
        val contact = MutableContact()
        val requested = setOf("name", "phone", "email", "event", "note")
        // use closes the cursor after the last row.
        rows.use { while (it.moveToNext()) ContactCursorProcessor.processCursorRow(it, requested, contact) }

        assertEquals(Name(first = "Ada", middle = "King", last = "Lovelace", nickname = "Countess"), contact.name)
        assertEquals(listOf(Phone("020 7946 0018", "+442079460018")), contact.phones)
        assertEquals(listOf(Email("ada@example.org")), contact.emails)
        assertEquals(listOf(Event(null, 12, 10)), contact.events)
        assertTrue(contact.notes.isEmpty())
        assertTrue(contact.websites.isEmpty())
    }

    @Test
    fun contactLevelFieldsAreReadOnlyWhenRequested() {
        val row = MatrixCursor(arrayOf("display_name", Contacts.STARRED, Contacts.SEND_TO_VOICEMAIL, Contacts.LOOKUP_KEY)).apply {
            // STARRED 1 becomes favorite true, and SEND_TO_VOICEMAIL 2 becomes false, so a
            // non-zero value alone does not count as true.
            addRow(arrayOf("Ada Lovelace", 1, 2, "0r1-ABC"))
            moveToFirst()
        }
        // lookupKey starts as "old" and must end null. Without the lookup field requested, the old
        // value is not kept, though the cursor has a key.
        val contact = MutableContact().apply { lookupKey = "old" }
        row.use { ContactCursorProcessor.processContactLevelFields(it, setOf("favorite", "sendToVoicemail"), contact) }

        // The display name is read although it is not in the request set.
        assertEquals("Ada Lovelace", contact.displayName)
        assertEquals(true, contact.favorite)
        assertEquals(false, contact.sendToVoicemail)
        assertNull(contact.lookupKey)
    }
}
