/*
 * Holds the decoded reply to a voucher reversal request, including the reversed voucher when one
 * is returned.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Voucher
import kotlinx.serialization.Serializable

/**
 * Missing payload or reversalVoucherId fields decode to their default values.
 */
@Serializable
data class ReverseVoucherResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: Voucher? = null,
    val reversalVoucherId: String = ""
)
