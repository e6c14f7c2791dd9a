package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Voucher
import kotlinx.serialization.Serializable

/**
 * VoucherListResponse
 * • Represents a paginated voucher list response
 */
@Serializable
data class VoucherListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<Voucher> = emptyList(),
    val totalCount: Long = 0,
    val page: Int = 0,
    val limit: Int = 50
)
