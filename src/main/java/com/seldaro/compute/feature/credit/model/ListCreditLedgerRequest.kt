/*
 * Holds the business id, user id and paging values for a serializable credit ledger listing
 * request.
 */
package com.seldaro.compute.feature.credit.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from input decode to these defaults: empty ids, page 1, limit 50.
 */
@Serializable
data class ListCreditLedgerRequest(
    val businessId: String = "",
    val userId: String = "",
    val page: Int = 1,
    val limit: Int = 50,
)
