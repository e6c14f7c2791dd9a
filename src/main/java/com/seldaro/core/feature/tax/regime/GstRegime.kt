package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.tax.handler.TaxCalculator
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * India — split GST, computed by [TaxCalculator]. The regime code is `"IN_GST"`.
 */
public object GstRegime : TaxRegime {
    /**
     * Registry key; the deprecated TaxRegimes.resolve also returns this object for blank or
     * unknown codes.
     */
    override val code: String = "IN_GST"
    override fun calculate(request: TaxCalculationRequest): TaxCalculationResult =
        TaxCalculator.calculate(request)
}
