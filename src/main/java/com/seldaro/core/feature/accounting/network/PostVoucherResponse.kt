/*
 * Serializable data holding status, message and event strings, plus an optional Voucher payload
 * that defaults to null when absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Voucher
import kotlinx.serialization.Serializable

@Serializable
data class PostVoucherResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: Voucher? = null,
)
