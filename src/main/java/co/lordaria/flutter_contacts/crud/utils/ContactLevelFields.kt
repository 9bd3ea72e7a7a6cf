package co.lordaria.flutter_contacts.crud.utils

/** The fields a contact row holds once for the whole contact rather than per data row. */
data class ContactLevelFields(
    val displayName: String?,
    val isFavorite: Boolean?,
    val customRingtone: String?,
    val sendToVoicemail: Boolean?,
    val lastUpdatedTimestamp: Long?,
    val lookupKey: String?,
)
