package com.seldaro.auth.core.store

import android.content.SharedPreferences

/**
 * Seam that lets [SecureStore]'s failure handling be driven by a fake without a device.
 *
 * Error model for [open]: an exception means this backend currently cannot produce
 * readable prefs. [SecureStore] decides from the exception's cause chain whether the
 * store is unreadable and worth wiping; any other failure makes it degrade.
 *
 * Recovery as run by [SecureStore]:
 *  - At most one reset per process: [deletePrefsFile] and one reopen.
 *  - If that reopen still reports an unreadable store, [deleteMasterKey], [deletePrefsFile]
 *    and one more reopen; after that, the store degrades.
 *  - Results are cached by the store, never by the backend.
 */
internal interface SecurePrefsBackend {
    /** Opens (creating if absent) the encrypted prefs. Throws when it cannot read the store. */
    fun open(): SharedPreferences

    /** Wipes the whole prefs file; afterwards the store reopens empty. May throw. */
    fun deletePrefsFile()

    /** Deletes the master encryption key. May throw. */
    fun deleteMasterKey()
}
