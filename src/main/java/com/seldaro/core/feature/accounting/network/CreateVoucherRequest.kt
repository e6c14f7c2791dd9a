package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Attachment
import com.seldaro.core.feature.accounting.model.VoucherLineItem
import com.seldaro.core.feature.accounting.model.VoucherType
import kotlinx.serialization.Serializable

/**
 * Request payload for creating a new voucher.
 */
@Serializable
data class CreateVoucherRequest(
    val businessId: String,
    val voucherType: VoucherType,
    val date: String,

    val narration: String = "",
    val referenceType: String = "",
    val referenceId: String = "",

    val lineItems: List<VoucherLineItem>,

    val attachments: List<Attachment> = emptyList(),

    /** Custom dimensions as key -> value pairs. */
    val dimensions: Map<String, String> = emptyMap(),

    /** Optional ID of the fiscal period to bind this voucher to; empty if none. */
    val fiscalPeriodId: String = "",

    /** If this voucher was generated from a recurring template, pass the template ID here. */
    val recurringTemplateId: String = ""
)
