/*
 * Carries a business id, optional template id and action, serializable through
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Only businessId must be given; action otherwise becomes GENERATE.
 */
@Serializable
data class RecurringVoucherRequest(
    val businessId: String,
    val templateId: String = "",
    val action: String = "GENERATE",
)
