/*
 * Serializable page of ComputeCreditLedgerEntry items plus paging fields; every property has a
 * default, so decoding fills in any field the input leaves out.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

@Serializable
data class ListCreditLedgerResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeCreditLedgerEntry> = emptyList(),
    val page: Int = 1,
    val limit: Int = 50,
    val total: Long = 0L,
    val hasMore: Boolean = false,
)
