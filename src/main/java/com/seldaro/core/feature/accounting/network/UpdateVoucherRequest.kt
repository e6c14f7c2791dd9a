/*
 * Defines the serializable body for updating an accounting voucher, carrying its type, date,
 * narration, reference, line items, attachments and dimensions.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Attachment
import com.seldaro.core.feature.accounting.model.VoucherLineItem
import com.seldaro.core.feature.accounting.model.VoucherType
import kotlinx.serialization.Serializable

/**
 * Only id and businessId lack defaults, so decoding without either of them fails, while other
 * absent fields take null or empty values.
 */
@Serializable
data class UpdateVoucherRequest(
    val id: String,
    val businessId: String,
    val voucherType: VoucherType? = null,
    val date: String = "",
    val narration: String = "",
    val referenceType: String = "",
    val referenceId: String = "",
    val lineItems: List<VoucherLineItem> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val dimensions: Map<String, String> = emptyMap()
)
