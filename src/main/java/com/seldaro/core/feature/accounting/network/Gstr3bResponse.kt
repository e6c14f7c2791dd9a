/*
 * Response envelope of status, message and event strings around an optional Gstr3bReturn.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Gstr3bReturn
import kotlinx.serialization.Serializable

/**
 * Payload defaults to null, so decoding succeeds when it is absent; the three strings stay
 * required.
 */
@Serializable
data class Gstr3bResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: Gstr3bReturn? = null
)
