package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * A tax regime: the pure computation for one kind of levy. It turns a
 * line-item set into a breakdown; rates arrive on the request's items.
 *
 * Engines are `object` singletons (stateless) and are looked up through
 * [TaxRegimes.require]/[TaxRegimes.resolveOrNull].
 */
public interface TaxRegime {
    /** Stable regime code. */
    public val code: String

    /**
     * This may throw UnverifiedTaxRegimeException, as UnverifiedRegime always does. The other
     * shown engines return the default result for an empty item list.
     */
    public fun calculate(request: TaxCalculationRequest): TaxCalculationResult
}
