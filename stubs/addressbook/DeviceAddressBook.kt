// Stand-in for the device's address book, which Robolectric's Android lacks: a contacts provider
// with its contacts in memory, answering queries of their data rows (ContactsContract.Data).
package addressbook

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

class DeviceAddressBook : ContentProvider() {
  private val rows = mutableListOf<Triple<Long, String, String>>()
  private var contacts = 0L

  /** Adds a contact; an empty field is left out, as the address book leaves it. */
  fun add(name: String, phone: String, email: String) {
    val id = ++contacts
    for ((type, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to phone, Email.CONTENT_ITEM_TYPE to email)) {
      if (value.isNotEmpty()) rows += Triple(id, type, value)
    }
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    // The address book's one query asks for the contact, the kind of row and its value
    return MatrixCursor(projection).apply {
      for ((id, type, value) in rows) addRow(arrayOf(id, type, value))
    }
  }

  override fun onCreate() = true
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    /** Installs the address book on the device Robolectric runs. */
    fun install(): DeviceAddressBook = Robolectric.setupContentProvider(DeviceAddressBook::class.java, ContactsContract.AUTHORITY)
  }
}
