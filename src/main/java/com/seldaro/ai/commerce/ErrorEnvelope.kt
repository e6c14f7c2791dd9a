package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

// Error payload: status, code and message, each defaulting to empty.
@Serializable
internal data class ErrorEnvelope(val status: String = "", val code: String = "", val message: String = "")
