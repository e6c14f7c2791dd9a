/*
 * Computes totals with no tax levied: item prices times quantities are summed, the discount is
 * subtracted and clamped at zero, and shipping is added untaxed.
 */
package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * Tax-free / zero-rated — nothing is levied.
 */
public object NoTaxRegime : TaxRegime {
    override val code: String = "NONE"
    override fun calculate(request: TaxCalculationRequest): TaxCalculationResult {
        // Returns early with the default result, so shipping and discount on an empty item list
        // are never read.
        if (request.items.isEmpty()) return TaxCalculationResult()
        val subtotal = request.items.fold(Money.ZERO) { acc, i -> acc + i.unitPrice * i.quantity }
        // A discount above the subtotal clamps to zero, e.g. subtotal 10 and discount 15 give
        // taxable 0, so the total equals shipping alone.
        val taxable  = (subtotal - request.discountAmount).coerceAtLeastZero()
        return TaxCalculationResult(
            subtotal    = subtotal,
            totalTax    = Money.ZERO,
            totalAmount = taxable + request.shippingAmount,
            taxBreakdown = emptyList(),
        )
    }
}
