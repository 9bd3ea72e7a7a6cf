/*
 * Turns rows of an Android contacts query into fields of a MutableContact, keeping only the kinds
 * named in a set of requested properties. processCursorRow handles one data row at a time and
 * picks a property parser by the row's mimetype: most kinds are appended to lists, while name and
 * photo are rebuilt from the value already held. processContactLevelFields reads contact-level
 * columns from the current row and overwrites the matching fields. Both change the passed
 * MutableContact in place, so one contact is built by feeding it each of its rows.
 */
package co.lordaria.flutter_contacts.crud.utils

import android.database.Cursor
import android.provider.ContactsContract.Contacts
import co.lordaria.flutter_contacts.common.CursorHelpers
import co.lordaria.flutter_contacts.crud.models.MutableContact
import co.lordaria.flutter_contacts.crud.models.properties.Address
import co.lordaria.flutter_contacts.crud.models.properties.Email
import co.lordaria.flutter_contacts.crud.models.properties.Event
import co.lordaria.flutter_contacts.crud.models.properties.Name
import co.lordaria.flutter_contacts.crud.models.properties.Note
import co.lordaria.flutter_contacts.crud.models.properties.Organization
import co.lordaria.flutter_contacts.crud.models.properties.Phone
import co.lordaria.flutter_contacts.crud.models.properties.Photo
import co.lordaria.flutter_contacts.crud.models.properties.Relation
import co.lordaria.flutter_contacts.crud.models.properties.SocialMedia
import co.lordaria.flutter_contacts.crud.models.properties.Website
import java.io.IOException

/**
 * Utility class for processing cursor data into MutableContact.
 * Centralizes the logic for reading contact properties from Android cursor results.
 */
object ContactCursorProcessor {

    /**
     * Process a cursor row by its mimetype, adding the matching property to contactData
     * when that property was requested.
     */
    @Throws(IOException::class)
    fun processCursorRow(cursor: Cursor, properties: Set<String>, contactData: MutableContact) {
        // A missing mimetype column falls back to a default that matches none of the branches
        // below, so such a row adds nothing.
        val mimetype = CursorHelpers.getString(cursor, "mimetype", "")
        // There is no else branch, so rows of any other mimetype are skipped; each early return
        // below leaves the whole function, which is harmless since nothing follows the when.
        when (mimetype) {
            "vnd.android.cursor.item/name",
            "vnd.android.cursor.item/nickname" -> {
                if (!properties.contains("name")) return
                // Name and nickname rows both feed one Name, and the current value is passed in so
                // fromCursor can build on what an earlier row of this contact set.
                contactData.name = Name.fromCursor(cursor, contactData.name)
            }

            "vnd.android.cursor.item/phone_v2" -> {
                if (!properties.contains("phone")) return
                contactData.phones.add(Phone.fromCursor(cursor))
            }

            "vnd.android.cursor.item/email_v2" -> {
                if (!properties.contains("email")) return
                contactData.emails.add(Email.fromCursor(cursor))
            }

            "vnd.android.cursor.item/postal-address_v2" -> {
                if (!properties.contains("address")) return
                contactData.addresses.add(Address.fromCursor(cursor))
            }

            "vnd.android.cursor.item/note" -> {
                if (!properties.contains("note")) return
                // Note, Organization and Event parsers may return null; such rows are dropped
                // instead of adding an entry.
                Note.fromCursor(cursor)?.let { contactData.notes.add(it) }
            }

            "vnd.android.cursor.item/website" -> {
                if (!properties.contains("website")) return
                contactData.websites.add(Website.fromCursor(cursor))
            }

            "vnd.android.cursor.item/organization" -> {
                if (!properties.contains("organization")) return
                Organization.fromCursor(cursor)?.let { contactData.organizations.add(it) }
            }

            "vnd.android.cursor.item/photo" -> {
                // The photo is gated by "photoThumbnail", not "photo", and like the name it is
                // rebuilt from the photo already held.
                if (!properties.contains("photoThumbnail")) return
                contactData.photo = Photo.fromCursor(cursor, contactData.photo)
            }

            "vnd.android.cursor.item/contact_event" -> {
                if (!properties.contains("event")) return
                Event.fromCursor(cursor)?.let { contactData.events.add(it) }
            }

            "vnd.android.cursor.item/relation" -> {
                if (!properties.contains("relation")) return
                contactData.relations.add(Relation.fromCursor(cursor))
            }

            "vnd.android.cursor.item/im" -> {
                if (!properties.contains("socialMedia")) return
                contactData.socialMedias.add(SocialMedia.fromCursor(cursor))
            }
        }
    }

    /**
     * Copies the contact-level fields from the cursor into contactData.
     */
    fun processContactLevelFields(
        cursor: Cursor,
        properties: Set<String>,
        contactData: MutableContact
    ) {
        // Reading is kept apart from assigning so each field's property check sits in one place.
        val contactLevelFields = extractContactLevelFields(cursor, properties)
        
        // Every field is assigned, even when its property was not requested, so a field left out
        // of properties is set to null here, except displayName, which is always read.
        contactData.displayName = contactLevelFields.displayName
        contactData.favorite = contactLevelFields.isFavorite
        contactData.customRingtone = contactLevelFields.customRingtone
        contactData.sendToVoicemail = contactLevelFields.sendToVoicemail
        contactData.lastUpdatedTimestamp = contactLevelFields.lastUpdatedTimestamp
        contactData.lookupKey = contactLevelFields.lookupKey
    }

    private fun extractContactLevelFields(
        cursor: Cursor,
        properties: Set<String>,
    ): ContactLevelFields {
        // Unlike the fields below, the display name is read whatever the properties set holds.
        val displayName = CursorHelpers.getStringOrNull(cursor, "display_name")
        val isFavorite = if (properties.contains("favorite")) {
            // The stored integer becomes a Boolean only when present: 1 gives true, 0 or any other
            // value gives false, and a null column stays null.
            CursorHelpers.getIntOrNull(cursor, Contacts.STARRED)?.let { it == 1 }
        } else {
            null
        }
        val customRingtone = if (properties.contains("ringtone")) {
            CursorHelpers.getStringOrNull(cursor, Contacts.CUSTOM_RINGTONE)
        } else {
            null
        }
        val sendToVoicemail = if (properties.contains("sendToVoicemail")) {
            CursorHelpers.getIntOrNull(cursor, Contacts.SEND_TO_VOICEMAIL)?.let { it == 1 }
        } else {
            null
        }
        // The "timestamp" property enables the last-updated time, kept as a nullable Long.
        val lastUpdatedTimestamp = if (properties.contains("timestamp")) {
            CursorHelpers.getLongOrNull(cursor, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
        } else {
            null
        }
        // The lookup key is gated by the "identifiers" property rather than its own name.
        val lookupKey = if (properties.contains("identifiers")) {
            CursorHelpers.getStringOrNull(cursor, Contacts.LOOKUP_KEY)
        } else {
            null
        }

        return ContactLevelFields(
            displayName = displayName,
            isFavorite = isFavorite,
            customRingtone = customRingtone,
            sendToVoicemail = sendToVoicemail,
            lastUpdatedTimestamp = lastUpdatedTimestamp,
            lookupKey = lookupKey,
        )
    }
}
