/*
 * Serializable request body holding a user id, a mobile number and a dial code.
 */
package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

@Serializable
data class FindMessageRequest(
    val userId: String,
    val mobile: String,
    val dialCode: String
)
