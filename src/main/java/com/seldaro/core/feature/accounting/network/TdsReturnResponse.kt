/*
 * Models a serializable reply with status, message and event text; payload and fvuPath default to
 * null, so decoding still works when either key is missing.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.TdsReturn26Q
import kotlinx.serialization.Serializable

@Serializable
data class TdsReturnResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: TdsReturn26Q? = null,
    val fvuPath: String? = null
)
