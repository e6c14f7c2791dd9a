package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * Sentinel regime for a market with no verified tax regime. Computing tax under
 * it throws [UnverifiedTaxRegimeException] instead of falling through to a default.
 */
public object UnverifiedRegime : TaxRegime {
    override val code: String = "UNVERIFIED"

    /**
     * Resolving UNVERIFIED succeeds and isKnown reports true for it. The failure comes only here,
     * at calculation.
     */
    override fun calculate(request: TaxCalculationRequest): TaxCalculationResult =
        throw UnverifiedTaxRegimeException(code)
}
