/*
 * Amount band and its commission rate; defaults span 0 to Long.MAX_VALUE at rate zero.
 */
package com.seldaro.core.feature.commission.model

import kotlinx.serialization.Serializable

@Serializable
data class CommissionTier(
    val minAmount: Long = 0L,
    val maxAmount: Long = Long.MAX_VALUE,
    val rate: Double = 0.0
)
