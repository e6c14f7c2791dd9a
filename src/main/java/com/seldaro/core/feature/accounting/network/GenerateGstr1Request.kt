/*
 * A serializable data class whose only optional field is validateOnly, which defaults to false
 * when omitted.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateGstr1Request(
    val businessId: String,
    val fiscalPeriodId: String,
    val gstin: String,
    val validateOnly: Boolean = false
)
