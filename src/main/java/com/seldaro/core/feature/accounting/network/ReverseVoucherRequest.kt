/*
 * Serializable request body naming the voucher, its business and who reverses it.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Callers must set only id, businessId and reversedBy; date and reason default to empty strings,
 * and postReversal defaults to true.
 */
@Serializable
data class ReverseVoucherRequest(
    val id: String,
    val businessId: String,
    val reversedBy: String,
    val reversalDate: String = "",
    val reversalReason: String = "",
    val postReversal: Boolean = true
)
