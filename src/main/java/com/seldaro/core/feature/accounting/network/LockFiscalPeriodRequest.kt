/*
 * Serializable payload of three required strings, id, businessId and lockedBy, none of which has a
 * default.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class LockFiscalPeriodRequest(
    val id: String,
    val businessId: String,
    val lockedBy: String
)
