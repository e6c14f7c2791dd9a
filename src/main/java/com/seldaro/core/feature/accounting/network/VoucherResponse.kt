/*
 * Holds a single-voucher reply for kotlinx.serialization, with status, message and event strings.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Voucher
import kotlinx.serialization.Serializable

/**
 * Payload defaults to null, so a reply without it still decodes.
 */
@Serializable
data class VoucherResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: Voucher? = null
)
