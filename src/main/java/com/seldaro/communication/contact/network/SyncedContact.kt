/*
 * Serializable record pairing a user id with a contact's name and mobile number.
 */
package com.seldaro.communication.contact.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncedContact(
    val userId: String,
    val name: String,
    val mobile: String
)
