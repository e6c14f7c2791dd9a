package com.seldaro.communication.contact.network

import kotlinx.serialization.Serializable

/**
 * Request body carrying a user's [contacts] for syncing.
 */
@Serializable
data class ContactSyncRequest(
    val userId: String,
    val contacts: List<ContactEntry>
)
