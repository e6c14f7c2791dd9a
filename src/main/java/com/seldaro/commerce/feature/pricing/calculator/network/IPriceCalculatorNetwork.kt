/*
 * Contract for pricing a PriceCalculationRequest that hands the response, or null, to a callback
 * instead of returning it.
 */
package com.seldaro.commerce.feature.pricing.calculator.network

import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.model.PriceCalculationResponse

/**
 * Module-level network contract for evaluating prices.
 */
interface IPriceCalculatorNetwork {

    fun calculatePrice(
        request: PriceCalculationRequest,
        onResult: (PriceCalculationResponse?) -> Unit,
    )
}
