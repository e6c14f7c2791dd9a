/*
 * Reply to a bin assignment delete, with only status and message; absent keys decode as empty
 * strings.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBinAssignmentResponse(
    val status: String = "",
    val message: String = "",
)
