package com.seldaro.ui.locale

import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.core.feature.money.IsoCurrency

/**
 * Returns the business's configured ISO currency code, trimmed and
 * upper-cased, or an empty string when it cannot be read or is not a
 * known currency.
 */
fun businessCurrencyCode(): String {
    // A failed read becomes null, giving an empty code.
    val bc = runCatching { BusinessConfigHandler.shared().repository.businessConfig.value }
    // For example " eur " becomes "EUR".
    val raw = bc.getOrNull()?.currencyCode?.trim()?.uppercase()
    return if (raw != null && IsoCurrency.isKnown(raw)) raw else ""
}
