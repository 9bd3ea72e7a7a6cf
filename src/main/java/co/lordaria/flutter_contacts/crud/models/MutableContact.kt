/*
 * Holds one contact's fields while its data rows are read. Single-valued fields (the name, the
 * photo and the contact-level values) are vars that start null and are replaced as rows arrive.
 * Repeatable kinds are lists that start empty and grow by one entry per row.
 */
package co.lordaria.flutter_contacts.crud.models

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

/** A contact being built up from its cursor rows. */
class MutableContact {
    /**
     * Null until a name or nickname row is seen. Name.fromCursor takes this value as current and
     * returns a merged copy.
     */
    var name: Name? = null
    val phones: MutableList<Phone> = mutableListOf()
    val emails: MutableList<Email> = mutableListOf()
    val addresses: MutableList<Address> = mutableListOf()
    val notes: MutableList<Note> = mutableListOf()
    val websites: MutableList<Website> = mutableListOf()
    val organizations: MutableList<Organization> = mutableListOf()
    /**
     * Replaced only by a row that has a thumbnail; otherwise Photo.fromCursor returns the current
     * value.
     */
    var photo: Photo? = null
    val events: MutableList<Event> = mutableListOf()
    val relations: MutableList<Relation> = mutableListOf()
    val socialMedias: MutableList<SocialMedia> = mutableListOf()
    var displayName: String? = null
    /**
     * Null means not yet read, which is distinct from false.
     */
    var favorite: Boolean? = null
    var customRingtone: String? = null
    var sendToVoicemail: Boolean? = null
    var lastUpdatedTimestamp: Long? = null
    var lookupKey: String? = null
}
