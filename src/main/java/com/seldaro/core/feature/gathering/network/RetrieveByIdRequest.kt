/*
 * Serializable wrapper holding a single identifier, encoded under the key id.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveByIdRequest(
    val id: String
)
