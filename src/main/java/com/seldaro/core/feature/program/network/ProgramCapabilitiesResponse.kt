/*
 * Serializable response envelope whose fields all have defaults, so absent keys decode as empty
 * strings and a null capabilities payload.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramCapabilities
import kotlinx.serialization.Serializable

@Serializable
data class ProgramCapabilitiesResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ProgramCapabilities? = null,
)
