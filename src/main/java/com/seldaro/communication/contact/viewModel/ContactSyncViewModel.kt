/*
 * Keeps a user's contact lists (registered, unregistered invite pool and manually entered numbers)
 * in a shared repository, fed from the server, the device address book and a per-user local cache.
 * On construction it loads the cache first and then asks the server for the stored listing.
 * syncContacts uploads every device contact, and addManualContact adds one number at once and then
 * uploads only that number. Each server path drops manual entries whose phone came back
 * registered, merges the rest into the invite pool deduped by phone, and then persists the
 * registered and manual lists. The repository's isSyncing flag is set by syncContacts and checked
 * by loadSyncedContacts.
 */
package com.seldaro.communication.contact.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.contact.handler.ContactSyncHandler
import com.seldaro.communication.contact.network.ContactEntry
import com.seldaro.communication.contact.network.ContactSyncNetwork
import com.seldaro.communication.contact.network.ContactSyncRequest
import com.seldaro.communication.contact.network.SyncedContact
import com.seldaro.communication.contact.reader.DeviceContactReader
import com.seldaro.communication.contact.repository.ContactSyncRepository
import com.seldaro.communication.participant.model.Participant
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

class ContactSyncViewModel : AppViewModel() {

    /**
     * Both come from ContactSyncHandler.shared(), so the lists exposed below live in that
     * repository rather than in this view model, and anything else reading the same repository
     * sees these updates.
     */
    private val repository: ContactSyncRepository = ContactSyncHandler.shared().repository
    private val network: ContactSyncNetwork = ContactSyncHandler.shared().network
    private val contactReader = DeviceContactReader()

    /**
     * Null means no error to show; it is set to the retry message when a full sync fails, and
     * cleared when a request starts or the device has no contacts.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError

    // Serializer for the persisted contact lists.
    private val participantListSerializer = ListSerializer(Participant.serializer())

    val syncedContacts: StateFlow<List<Participant>> get() = repository.syncedContacts
    val unregisteredContacts: StateFlow<List<Participant>> get() = repository.unregisteredContacts
    val isSyncing: StateFlow<Boolean> get() = repository.isSyncing

    init {
        // Show instantly from cache, then refresh the registered list in the background.
        loadCache()
        // Runs after loadCache, so cached lists show first and the server callback replaces them
        // when it arrives; a null listing leaves the cached data in place.
        loadSyncedContacts()
    }

    fun hasContactPermission(): Boolean = contactReader.hasPermission()

    /** Refresh the already-synced contacts lists from the server.
     *  Runs at startup without re-reading the device. */
    fun loadSyncedContacts() {
        // The flag is checked once, at call time, so this skips the listing while syncContacts is
        // running.
        if (repository.isSyncing.value) return
        scope.launch {
            network.listContacts { response ->
                if (response == null) return@listContacts
                // Registration is decided by userId alone; for example, a payload of three entries
                // with one empty userId gives two registered and one unregistered participant.
                val registered = response.payload
                    .filter { it.userId.isNotEmpty() }
                    .map { it.toParticipant(isRegistered = true) }
                // Unregistered contacts (invite pool).
                val unregistered = response.payload
                    .filter { it.userId.isEmpty() }
                    .map { it.toParticipant(isRegistered = false) }
                repository.setSyncedContacts(registered)
                val registeredPhones = registered.map { it.phoneNumber }.toSet()
                // Drops manual numbers the server now reports as registered; for example, manual
                // [555, 777] with 555 registered leaves manual [777].
                repository.setManualContacts(repository.manualContacts.value.filter { it.phoneNumber !in registeredPhones })
                // Build the full unregistered set (server pool + manual numbers), deduped by phone.
                val mergedUnregistered = (unregistered + repository.manualContacts.value)
                    .distinctBy { it.phoneNumber }
                repository.setUnregisteredContacts(mergedUnregistered)
                // Only the registered and manual lists are written; the server's invite pool is
                // not cached and is rebuilt from manual entries on the next loadCache.
                persistCache()
            }
        }
    }

    fun syncContacts() {
        scope.launch {
            SeldaroLogger.d("ContactSyncViewModel", "=== Starting contact sync ===")
            // Set before reading the device; the finally block clears it on every exit, including
            // the empty-device return, failures and cancellation.
            repository.setIsSyncing(true)
            try {
                // Read contacts from device
                val devices = contactReader.readContacts()
                SeldaroLogger.d("ContactSyncViewModel", "Read ${devices.size} device contacts")

                // With no device contacts no request is sent and the existing lists stay as they
                // are.
                if (devices.isEmpty()) {
                    SeldaroLogger.w("ContactSyncViewModel", "No device contacts found - stopping sync")
                    _syncError.value = null
                    return@launch
                }

                val userId = AuthHandler.shared().userId

                // Map DeviceContact to backend's ContactEntry format: {name, mobile, dialCode}
                val entries = devices.map { device ->
                    ContactEntry(name = device.name, mobile = device.phoneNumber, dialCode = device.dialCode)
                }

                val request = ContactSyncRequest(userId = userId, contacts = entries)

                // Cleared before the request so a previous retry message goes away while the new
                // attempt runs.
                _syncError.value = null
                // getOrNull turns a failed Result into null, which the else branch reports the
                // same way as an empty response.
                val response = network.syncContactsAsync(request).getOrNull()
                if (response != null) {
                    SeldaroLogger.d("ContactSyncViewModel", "registered: ${response.payload.size}, unregistered: ${response.unregistered.size}")

                    // Update repository with response
                    val registered = response.payload.map { synced ->
                        Participant(
                            userId = synced.userId,
                            displayName = synced.name,
                            phoneNumber = synced.mobile,
                            isRegistered = true
                        )
                    }
                    repository.setSyncedContacts(registered)

                    // Built with an empty userId, the same marker loadSyncedContacts uses to tell
                    // unregistered entries apart.
                    val unregistered = response.unregistered.map { entry ->
                        Participant(
                            userId = "",
                            displayName = entry.name,
                            phoneNumber = entry.mobile,
                            isRegistered = false
                        )
                    }
                    // Same reconciliation as in loadSyncedContacts, applied to this response's
                    // lists.
                    val registeredPhones = registered.map { it.phoneNumber }.toSet()
                    repository.setManualContacts(repository.manualContacts.value.filter { it.phoneNumber !in registeredPhones })
                    val merged = (unregistered + repository.manualContacts.value)
                        .distinctBy { it.phoneNumber }
                    repository.setUnregisteredContacts(merged)
                    persistCache()
                } else {
                    SeldaroLogger.e("ContactSyncViewModel", "sync failed - null response")
                    _syncError.value = "Failed to sync contacts. Tap to retry."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("ContactSyncViewModel", "sync failed: ${e.message}", e)
                _syncError.value = "Failed to sync contacts. Tap to retry."
            } finally {
                repository.setIsSyncing(false)
                SeldaroLogger.d("ContactSyncViewModel", "=== Contact sync complete ===")
            }
        }
    }

    /**
     * Look up a user by phone number and pass the result to [onResult].
     * Touches no shared state.
     */
    fun findUserByNumber(mobile: String, dialCode: String, onResult: (Participant?) -> Unit) {
        scope.launch {
            // onResult is passed straight to the network call, so it runs wherever findUser
            // invokes it.
            network.findUser(AuthHandler.shared().userId, mobile, dialCode, onResult)
        }
    }

    /**
     * Adds a manually entered number and syncs it with the backend. If the backend
     * reports it as registered, it moves from the manual and unregistered lists
     * into the synced contacts.
     */
    fun addManualContact(participant: Participant) {
        // Track as a manual entry so it survives server re-sync calls (listContacts),
        // then reflect it immediately in the invite list so the UI updates without
        // waiting for the network round-trip.
        val manual = repository.manualContacts.value
        // Duplicates are detected by phone number; new entries are prepended, so the newest manual
        // number comes first.
        if (manual.none { it.phoneNumber == participant.phoneNumber }) {
            repository.setManualContacts(listOf(participant) + manual)
        }
        val pool = repository.unregisteredContacts.value
        if (pool.none { it.phoneNumber == participant.phoneNumber }) {
            repository.setUnregisteredContacts(listOf(participant) + pool)
        }
        // Persisted before the network call, so the manual entry survives even if the request
        // fails or never returns.
        persistCache()
        // Sync the number with the backend; a registered result moves it into the synced contacts.
        scope.launch {
            val response = network.syncContactsAsync(
                ContactSyncRequest(
                    userId = AuthHandler.shared().userId,
                    contacts = listOf(
                        ContactEntry(name = participant.displayName, mobile = participant.phoneNumber, dialCode = "")
                    )
                )
            ).getOrNull() ?: return@launch
            // Only the first payload entry is used; an empty payload or a failed call leaves the
            // number in the manual and invite lists.
            val registered = response.payload.firstOrNull() ?: return@launch
            // Registered — move this number off the manual and invite lists into the synced contacts.
            repository.setManualContacts(repository.manualContacts.value.filter { it.phoneNumber != participant.phoneNumber })
            repository.setUnregisteredContacts(repository.unregisteredContacts.value.filter { it.phoneNumber != participant.phoneNumber })
            val resolved = Participant(
                userId = registered.userId,
                displayName = registered.name,
                phoneNumber = registered.mobile,
                isRegistered = true
            )
            // Synced contacts are deduped by userId here, not by phone, and a new one is appended
            // to the end.
            if (repository.syncedContacts.value.none { it.userId == resolved.userId }) {
                repository.setSyncedContacts(repository.syncedContacts.value + resolved)
            }
            persistCache()
        }
    }

    // --- Hand-rolled persistence ---

    private fun cacheKey(kind: String): String = "contactCache.$kind.${AuthHandler.shared().userId}"

    /**
     * Writes the registered and manual lists under the current user's keys; any serialization or
     * storage error is logged and ignored.
     */
    private fun persistCache() {
        try {
            val defaults = UserDefaults.shared()
            defaults.storeScoped(cacheKey("registered"), AppJson.json.encodeToString(participantListSerializer, repository.syncedContacts.value))
            defaults.storeScoped(cacheKey("manual"), AppJson.json.encodeToString(participantListSerializer, repository.manualContacts.value))
        } catch (e: Throwable) {
            // Caching is best-effort — never crash the contact flow over it.
            SeldaroLogger.w("ContactSyncViewModel", "persistCache skipped: ${e.message}")
        }
    }

    private fun loadCache() {
        try {
            val defaults = UserDefaults.shared()
            val cachedRegistered = defaults.retrieveScoped(cacheKey("registered"))
            // Cached registered contacts are applied only when the repository list is still empty,
            // so data already in the shared repository is not replaced.
            if (cachedRegistered.isNotEmpty() && repository.syncedContacts.value.isEmpty()) {
                repository.setSyncedContacts(AppJson.json.decodeFromString(participantListSerializer, cachedRegistered))
            }
            // Manual contacts are also the initial "not yet registered" pool.
            val cachedManual = defaults.retrieveScoped(cacheKey("manual"))
            if (cachedManual.isNotEmpty()) {
                val manual = AppJson.json.decodeFromString(participantListSerializer, cachedManual)
                // Unlike the registered list, the manual list is always replaced by the cached
                // copy when one exists.
                repository.setManualContacts(manual)
                // The invite pool is seeded from manual numbers only when it is empty;
                // loadSyncedContacts later merges in the server's unregistered entries.
                if (repository.unregisteredContacts.value.isEmpty()) {
                    repository.setUnregisteredContacts(manual)
                }
            }
        } catch (e: Throwable) {
            // A decode failure partway through keeps whatever was already set, for example a
            // registered list applied before a bad manual entry.
            SeldaroLogger.w("ContactSyncViewModel", "loadCache skipped: ${e.message}")
        }
    }

    /**
     * phoneNumber takes the mobile value.
     */
    private fun SyncedContact.toParticipant(isRegistered: Boolean): Participant {
        // Used by loadSyncedContacts; syncContacts builds the same Participant fields inline from
        // its response.
        return Participant(
            userId = this.userId,
            displayName = this.name,
            phoneNumber = this.mobile,
            isRegistered = isRegistered
        )
    }
}
