/*
 * Serializable payload pairing an account id with a business id; force defaults to false.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(
    val id: String,
    val businessId: String,
    val force: Boolean = false
)
