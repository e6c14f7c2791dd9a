/*
 * kotlinx.serialization payload holding two string identifiers: business ID and voucher ID.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateEwayBillRequest(val businessId: String, val voucherId: String)
