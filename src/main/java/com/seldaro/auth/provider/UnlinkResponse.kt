/*
 * Serializable unlink response; status and message fall back to empty strings when missing.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class UnlinkResponse(
    val status:  String = "",
    val message: String = "",
)
