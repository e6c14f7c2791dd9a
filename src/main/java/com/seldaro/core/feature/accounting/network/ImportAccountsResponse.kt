package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Result of an accounts import.
 *
 * `created` and `updated` default to 0 and `errors` to an empty list when absent.
 */
@Serializable
data class ImportAccountsResponse(
    val status: String,
    val message: String,
    val event: String,
    val created: Int = 0,
    val updated: Int = 0,
    val errors: List<ImportError> = emptyList(),
)
