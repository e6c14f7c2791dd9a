/*
 * Decodes a reply envelope of status, message and event strings carrying one TcsReturn27EQ; when
 * payload is absent it decodes as null, so callers must check it.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.TcsReturn27EQ
import kotlinx.serialization.Serializable

@Serializable
internal data class TcsReturnResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: TcsReturn27EQ? = null,
)
