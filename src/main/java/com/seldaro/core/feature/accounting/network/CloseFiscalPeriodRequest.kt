/*
 * Serializable request body for closing a fiscal period, where carryForward defaults to true
 * unless the caller sets it.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class CloseFiscalPeriodRequest(
    val id: String,
    val businessId: String,
    val closedBy: String,
    val carryForward: Boolean = true
)
