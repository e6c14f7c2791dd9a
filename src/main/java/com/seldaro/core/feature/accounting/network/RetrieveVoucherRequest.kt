/*
 * Serializable request that names a business and optionally narrows a voucher lookup by type,
 * status, period, dates and reference, with paging and line-item inclusion settings.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.VoucherStatus
import com.seldaro.core.feature.accounting.model.VoucherType
import kotlinx.serialization.Serializable

/**
 * Only businessId must be given; paging defaults to page 0 with 50 per page, and line items are
 * included.
 */
@Serializable
data class RetrieveVoucherRequest(
    val businessId: String,
    val voucherType: VoucherType? = null,
    val status: VoucherStatus? = null,
    val fiscalPeriodId: String = "",
    val dateFrom: String = "",
    val dateTo: String = "",
    val referenceType: String = "",
    val referenceId: String = "",
    val page: Int = 0,
    val limit: Int = 50,
    val includeLineItems: Boolean = true
)
