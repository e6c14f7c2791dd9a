/*
 * Reads phone-number rows from the device contacts provider and returns one DeviceContact per
 * distinct normalized number. The context lives in a shared companion field, which initialize
 * sets; otherwise readContacts and hasPermission fill it from the current application found
 * through reflection. readContacts checks the context and the permission, queries sorted by
 * display name, and passes the cursor to readContactsInto, which feeds each row to addContactRow
 * to fill a map keyed by number. Failures give an empty or partial list instead of an exception,
 * except cancellation, which is rethrown.
 */
package com.seldaro.communication.contact.reader

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.seldaro.communication.contact.model.DeviceContact
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

class DeviceContactReader {

    companion object {
        /**
         * Shared by every instance, so initializing once covers all readers.
         */
        private var appContext: Context? = null
        
        /**
         * Initialize the contact reader with application context.
         */
        fun initialize(context: Context) {
            // Keeps the application context, so passing an activity does not retain that activity.
            appContext = context.applicationContext
        }
    }

    suspend fun readContacts(): List<DeviceContact> {
        // Auto-initialize if not already done
        val context = appContext ?: run {
            val resolved = getApplicationContextViaReflection()
            if (resolved == null) {
                SeldaroLogger.e(
                    "DeviceContactReader",
                    "Context not initialized. Call DeviceContactReader.initialize(context) first."
                )
                // Without a context nothing can be queried, so callers get the same empty list as
                // for no contacts.
                return emptyList()
            }
            // Cached so later calls skip the reflection lookup.
            appContext = resolved
            SeldaroLogger.d("DeviceContactReader", "Auto-initialized context via reflection")
            resolved
        }
        
        if (!hasPermission()) {
            SeldaroLogger.w("DeviceContactReader", "READ_CONTACTS permission not granted")
            return emptyList()
        }

        // mutableMapOf keeps insertion order, so the result follows the query's name order and the
        // first row for a number wins.
        val contacts = mutableMapOf<String, DeviceContact>()

        try {
            // No selection means every phone row of every contact; query may return null, which
            // leaves the map empty.
            val cursor: Cursor? = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )

            // use closes the cursor even if reading throws.
            cursor?.use {
                readContactsInto(it, contacts)
            }
        } catch (e: Exception) {
            // Cancellation must propagate; other errors are logged, and rows gathered before the
            // failure are still returned.
            if (e is CancellationException) throw e
            SeldaroLogger.e("DeviceContactReader", "Failed to read contacts: ${e.message}", e)
        }

        SeldaroLogger.d("DeviceContactReader", "Read ${contacts.size} unique contacts")
        return contacts.values.toList()
    }

    private fun readContactsInto(
        cursor: Cursor,
        contacts: MutableMap<String, DeviceContact>
    ) {
        val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)

        while (cursor.moveToNext()) {
            addContactRow(cursor, nameIdx, numberIdx, contacts)
        }
    }

    private fun addContactRow(
        cursor: Cursor,
        nameIdx: Int,
        numberIdx: Int,
        contacts: MutableMap<String, DeviceContact>
    ) {
        // Rows missing a name or number are skipped.
        val name = cursor.getString(nameIdx) ?: return
        val number = cursor.getString(numberIdx) ?: return

        // Normalize phone number (remove spaces, dashes, etc.)
        val normalizedMobile = number.replace(Regex("[^0-9+]"), "")
        
        // Skip empty numbers or duplicates
        if (normalizedMobile.isEmpty() || contacts.containsKey(normalizedMobile)) {
            // A number with no digits or plus signs normalizes to empty and is dropped here.
            return
        }

        // Example: "+1 (555) 010-2030" becomes "+15550102030"; a later row "+1 555-010-2030" gives
        // the same key and is ignored.
        contacts[normalizedMobile] = DeviceContact(
            name = name,
            phoneNumber = normalizedMobile
        )
    }

    fun hasPermission(): Boolean {
        // This also caches the reflection result, storing null when none is found, and a missing
        // context reads as no permission.
        val context = appContext ?: run {
            appContext = getApplicationContextViaReflection()
            appContext
        }

        if (context == null) {
            return false
        }

        return context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Falls back to the current application obtained from ActivityThread via reflection.
     */
    private fun getApplicationContextViaReflection(): Context? {
        return try {
            // Try to get the application from ActivityThread
            val activityThread = Class.forName("android.app.ActivityThread")
            // currentApplication is static, so it is invoked with a null receiver; a result that
            // is not a Context yields null.
            val currentApplicationMethod = activityThread.getMethod("currentApplication")
            val result = currentApplicationMethod.invoke(null)
            result as? Context
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.w("DeviceContactReader", "Failed to get context via reflection: ${e.message}")
            null
        }
    }
}
