/*
 * Holds one accounting voucher as an immutable, serializable record of its header fields, line
 * items, attachments and dimension tags; every field has a default, so a voucher built without
 * arguments is a draft journal entry.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Since each property has a default, kotlinx.serialization accepts input that omits any of these
 * fields and fills in the default.
 */
@Serializable
data class Voucher(
    val businessId: String = "",
    val voucherNumber: String = "",
    val voucherType: VoucherType = VoucherType.JOURNAL,
    val date: String = "",
    val narration: String = "",
    val referenceType: String = "",
    val referenceId: String = "",
    val status: VoucherStatus = VoucherStatus.DRAFT,
    val lineItems: List<VoucherLineItem> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val dimensions: Map<String, String> = emptyMap(),
    val postedBy: String = "",
    val postedAt: String = "",
    val fiscalPeriodId: String = "",
    val reversedVoucherId: String? = null,
    val recurringTemplateId: String? = null,
) : BaseDataClass()
