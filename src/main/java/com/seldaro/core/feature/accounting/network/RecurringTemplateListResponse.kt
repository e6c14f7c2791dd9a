/*
 * Response envelope that carries a list of recurring voucher templates along with status, message
 * and event strings.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.RecurringVoucherTemplate
import kotlinx.serialization.Serializable

/**
 * If the payload field is absent, it decodes to an empty list.
 */
@Serializable
data class RecurringTemplateListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<RecurringVoucherTemplate> = emptyList()
)
