/*
 * Serializable body for creating a data deletion request. Every field has a default, so fields
 * missing from the input still decode.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.util.currentDateTimeInISO
import kotlinx.serialization.Serializable

@Serializable
data class CreateDataDeletionRequest(
    val userId: String = "",
    val appId: String = "",
    val reason: String = "",
    val createdAt: String = currentDateTimeInISO,
    val updatedAt: String = currentDateTimeInISO
)
