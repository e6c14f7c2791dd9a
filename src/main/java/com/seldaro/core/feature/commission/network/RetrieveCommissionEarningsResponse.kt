/*
 * Models a commission earnings reply carrying status, message and CommissionEarning records.
 */
package com.seldaro.core.feature.commission.network

import com.seldaro.core.feature.commission.model.CommissionEarning
import kotlinx.serialization.Serializable

/**
 * Absent fields decode as empty values.
 */
@Serializable
data class RetrieveCommissionEarningsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<CommissionEarning> = emptyList()
)
