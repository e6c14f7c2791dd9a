/*
 * Serializable payload pairing a business ID with a voucher ID, both strings.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateEinvoiceRequest(val businessId: String, val voucherId: String)
