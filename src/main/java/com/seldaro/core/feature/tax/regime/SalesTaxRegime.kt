package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * Sales-tax markets (e.g. US), computed by [SingleLineTax] with the label "Sales Tax".
 */
public object SalesTaxRegime : TaxRegime {
    /**
     * Exact key; resolveOrNull also routes SALES_TAX and any code ending in _SALES here.
     */
    override val code: String = "US_SALES"
    override fun calculate(request: TaxCalculationRequest): TaxCalculationResult =
        SingleLineTax.calculate(request, label = "Sales Tax")
}
