/*
 * Serializable contact-list result; missing fields decode to success defaults and an empty
 * payload.
 */
package com.seldaro.communication.contact.network

import kotlinx.serialization.Serializable

@Serializable
data class ListContactsResponse(
    val status: String = "SUCCESS",
    val message: String = "Retrieved successfully",
    val payload: List<SyncedContact> = emptyList()
)
