/*
 * Serializable envelope carrying accounts with status, message, event, total count, page and
 * limit; fields missing from input take their declared defaults, such as limit 50.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Account
import kotlinx.serialization.Serializable

@Serializable
data class AccountListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<Account> = emptyList(),
    val totalCount: Long = 0L,
    val page: Int = 0,
    val limit: Int = 50
)
