/*
 * Holds the contact-sync state in four MutableStateFlows, each published read-only through
 * IContactSyncRepository and written only by its own setter. reset returns all four to their
 * starting values.
 */
package com.seldaro.communication.contact.repository

import com.seldaro.communication.participant.model.Participant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ContactSyncRepository : IContactSyncRepository {
    private val _syncedContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val syncedContacts: StateFlow<List<Participant>>
        get() = _syncedContacts

    /**
     * Replaces the whole list. Because StateFlow compares by equality, setting an equal list emits
     * nothing to collectors.
     */
    fun setSyncedContacts(value: List<Participant>) {
        _syncedContacts.value = value
    }

    private val _unregisteredContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val unregisteredContacts: StateFlow<List<Participant>>
        get() = _unregisteredContacts

    fun setUnregisteredContacts(value: List<Participant>) {
        _unregisteredContacts.value = value
    }

    private val _manualContacts = MutableStateFlow<List<Participant>>(emptyList())
    override val manualContacts: StateFlow<List<Participant>>
        get() = _manualContacts

    fun setManualContacts(value: List<Participant>) {
        _manualContacts.value = value
    }

    /**
     * Starts false. Callers must set it to true before a sync and back to false afterwards through
     * setIsSyncing.
     */
    private val _isSyncing = MutableStateFlow(false)
    override val isSyncing: StateFlow<Boolean>
        get() = _isSyncing

    fun setIsSyncing(value: Boolean) {
        _isSyncing.value = value
    }

    /**
     * Puts every flow back to its initial value.
     */
    override fun reset() {
        // Each assignment emits separately, so a collector combining these flows may briefly see
        // some cleared and others not yet cleared.
        _syncedContacts.value = emptyList()
        _unregisteredContacts.value = emptyList()
        _manualContacts.value = emptyList()
        _isSyncing.value = false
    }
}
