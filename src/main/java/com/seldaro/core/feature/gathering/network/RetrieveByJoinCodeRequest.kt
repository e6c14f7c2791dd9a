/*
 * Serializable wrapper holding a single join code, encoded under the key joinCode.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveByJoinCodeRequest(
    val joinCode: String
)
