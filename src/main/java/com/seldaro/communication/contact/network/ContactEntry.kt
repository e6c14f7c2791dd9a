package com.seldaro.communication.contact.network

import kotlinx.serialization.Serializable

/**
 * Wire model for one device contact.
 */
@Serializable
data class ContactEntry(
    val name: String,
    val mobile: String,
    val dialCode: String = ""
)
