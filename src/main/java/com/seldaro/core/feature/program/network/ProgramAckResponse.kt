/*
 * Serializable reply of status, message and event text; fields absent when decoding take their
 * defaults.
 */
package com.seldaro.core.feature.program.network

import kotlinx.serialization.Serializable

@Serializable
data class ProgramAckResponse(
    val status: String = "",
    val message: String = "",
    val event: String = ""
)
