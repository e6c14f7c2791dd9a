package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountType
import kotlinx.serialization.Serializable

/**
 * Retrieve Account Request
 */
@Serializable
data class RetrieveAccountRequest(
    val businessId: String,
    val accountCode: String = "",
    val type: AccountType? = null,
    val isActive: Boolean? = null,
    val parentAccountId: String = "",
    val page: Int = 0,
    val limit: Int = 50,
    val includeHierarchy: Boolean = false
)
