/*
 * Decoded contact reply; fields missing from the input default to empty strings and a null
 * payload.
 */
package com.seldaro.core.feature.contact.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ContactPayload? = null,
)
