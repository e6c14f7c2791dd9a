/*
 * Serializable payload pairing a voucher id with a business id; force defaults to false.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteVoucherRequest(
    val id: String,
    val businessId: String,
    val force: Boolean = false
)
