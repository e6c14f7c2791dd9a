package com.seldaro.communication.contact.repository

import com.seldaro.communication.participant.model.Participant
import kotlinx.coroutines.flow.StateFlow

interface IContactSyncRepository {
    /** Contacts that are registered users. */
    val syncedContacts: StateFlow<List<Participant>>
    /** Contacts that are not registered yet (the invite pool). */
    val unregisteredContacts: StateFlow<List<Participant>>
    /** Numbers the user entered by hand; kept across server listings. */
    val manualContacts: StateFlow<List<Participant>>
    val isSyncing: StateFlow<Boolean>

    fun reset()
}
