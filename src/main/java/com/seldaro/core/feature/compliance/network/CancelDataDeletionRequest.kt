/*
 * Serializable pair of id and userId strings; either field missing from decoded input becomes an
 * empty string.
 */
package com.seldaro.core.feature.compliance.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelDataDeletionRequest(
    val id: String = "",
    val userId: String = ""
)
