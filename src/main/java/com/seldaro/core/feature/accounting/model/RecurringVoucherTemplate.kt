package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Recurring voucher template model for automated journal entry generation
 */
@Serializable
data class RecurringVoucherTemplate(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val voucherType: VoucherType = VoucherType.JOURNAL,

    // Scheduling
    val scheduleCron: String = "", // "0 0 1 * *" for monthly on 1st
    val timezone: String = "Asia/Kolkata",

    // Template content
    val lineItems: List<VoucherLineItem> = emptyList(),
    val dimensions: Map<String, String> = emptyMap(),
    val narrationTemplate: String = "",

    // Execution control
    val isActive: Boolean = true,
    val lastGeneratedAt: String? = null,
    val nextGenerationAt: String? = null,
    val endDate: String? = null,
    val maxOccurrences: Int? = null,
    val occurrenceCount: Int = 0,
) : BaseDataClass()
