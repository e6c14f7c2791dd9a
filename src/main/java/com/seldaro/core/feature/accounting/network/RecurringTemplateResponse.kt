/*
 * Response envelope that carries at most one recurring voucher template along with status, message
 * and event strings.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.RecurringVoucherTemplate
import kotlinx.serialization.Serializable

/**
 * If the payload field is absent, it decodes to null, so callers must handle having no template.
 */
@Serializable
data class RecurringTemplateResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: RecurringVoucherTemplate? = null
)
