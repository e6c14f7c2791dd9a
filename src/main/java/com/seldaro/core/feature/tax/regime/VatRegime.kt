package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * Value-added-tax markets, computed by [SingleLineTax] with the label "VAT".
 */
public object VatRegime : TaxRegime {
    /**
     * Exact key; many market aliases and any code ending in _VAT also resolve here.
     */
    override val code: String = "VAT"
    override fun calculate(request: TaxCalculationRequest): TaxCalculationResult =
        SingleLineTax.calculate(request, label = "VAT")
}
