package co.lordaria.flutter_contacts.crud.models.properties

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds

/** The contact's thumbnail bytes. */
class Photo(val thumbnail: ByteArray) {
    companion object {
        /** A row without a thumbnail keeps the photo that earlier rows gave. */
        fun fromCursor(cursor: Cursor, current: Photo?): Photo? {
            val index = cursor.getColumnIndex(CommonDataKinds.Photo.PHOTO)
            if (index < 0 || cursor.isNull(index)) return current
            return Photo(cursor.getBlob(index))
        }
    }
}
