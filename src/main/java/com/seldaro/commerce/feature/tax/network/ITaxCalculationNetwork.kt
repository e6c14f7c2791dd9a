package com.seldaro.commerce.feature.tax.network

import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

interface ITaxCalculationNetwork {
    /**
     * The result comes back through onResult, not a return value, and is null on any failure.
     */
    fun calculate(
        request: TaxCalculationRequest,
        onResult: (TaxCalculationResult?) -> Unit
    )
}
