/*
 * Serializable request body that carries the id of the message to delete.
 */
package com.seldaro.communication.message.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMessageRequest(
    val id: String,
)
