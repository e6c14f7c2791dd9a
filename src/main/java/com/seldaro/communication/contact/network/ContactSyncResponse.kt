/*
 * Serializable contact-sync result; absent payload or unregistered lists decode as empty.
 */
package com.seldaro.communication.contact.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactSyncResponse(
    val status: String,
    val message: String,
    val payload: List<SyncedContact> = emptyList(),
    val unregistered: List<ContactEntry> = emptyList()
)
