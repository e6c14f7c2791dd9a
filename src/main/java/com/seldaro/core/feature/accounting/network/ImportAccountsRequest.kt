/*
 * Serializable request that imports a list of account-creation requests for one business, with
 * updateExisting defaulting to false.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class ImportAccountsRequest(val businessId: String, val accounts: List<CreateAccountRequest>, val updateExisting: Boolean = false)
