/*
 * Serializable payload naming the address id to delete, with an optional userId.
 */
package com.seldaro.core.feature.address.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAddressRequest(
    val id: String,
    val userId: String = ""
)
