/*
 * Holds a serializable request body with a message update's identifiers, contact details, device,
 * deletion flag and job type.
 */
package com.seldaro.core.feature.chat.message.network

import kotlinx.serialization.Serializable

/**
 * No defaults are given, so every field must be present when decoding.
 */
@Serializable
data class UpdateMessageRequest(
    val id: String,
    val userId: String,
    val businessId: String,
    val name: String,
    val dialCode: String,
    val mobile: String,
    val emailId: String,
    val deviceId: String,
    val isDeleted: Int,
    val jobTypeId: String,
    val jobTypeName: String
)
