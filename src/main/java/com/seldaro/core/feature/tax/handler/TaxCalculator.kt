package com.seldaro.core.feature.tax.handler

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxBreakdownItem
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult
import com.seldaro.core.feature.tax.model.TaxableItem
import kotlin.math.roundToLong

/**
 * TaxCalculator – pure, stateless, deterministic tax computation.
 *
 * GUARANTEES:
 *   - No randomness, no side channel data source.
 *   - Inter-state determination: true iff customerAddress is non-empty and differs from storeId.
 *   - No hardcoded GST rates.
 *
 * ALGORITHM (single-level taxes):
 *   1. If items is empty → default result.
 *   2. isInterState = customerAddress non-empty AND storeId != customerAddress.
 *   3. subtotal = Σ(unitPrice * quantity).
 *   4. taxableBase = max(0, subtotal - discountAmount).
 *   5. lineItemBreakdown = per-item, on the item's share of taxableBase: IGST (full rate) if
 *      inter, CGST + SGST (half rates) if intra.
 *   6. shippingBreakdown = IGST if inter, CGST+SGST if intra.
 *      Shipping uses the max rate found in line items.
 *   7. mergedBreakdown = merge items by name and rate.
 *   8. taxAmount = Σ(mergedBreakdown amounts).
 *   9. totalAmount = taxableBase + shipping + tax.
 */
object TaxCalculator {

    fun calculate(request: TaxCalculationRequest): TaxCalculationResult {
        // Step 1: zero-item edge case
        if (request.items.isEmpty()) {
            // With no items, shipping and discount are ignored and the default result is returned.
            return TaxCalculationResult()
        }

        // Step 2: inter-state determination
        val interState = determineInterState(request)

        // Step 3: subtotal
        val subtotal = calculateSubtotal(request.items)

        // Step 4: taxable base (discount can reduce but not go below zero)
        val taxableBase = coerceAtLeastZero(subtotal - request.discountAmount)

        // Step 5: line-item breakdown, each item taxed on its share of the taxable base
        val baseShare = if (subtotal.isPositive) taxableBase.amountInSmallestUnit * 100.0 / subtotal.amountInSmallestUnit else 100.0
        val itemBreakdown = buildItemBreakdown(request.items, interState, baseShare)

        // Step 6: shipping uses the max item rate
        val maxRate = request.items.maxOfOrNull { it.taxRate } ?: 0.0
        // maxRate spans all items, so shipping is taxed only when some item has a positive rate.
        val shippingBreakdown = buildShippingBreakdown(request.shippingAmount, maxRate, interState)

        // Step 7: merge all breakdown items by name and rate
        val mergedBreakdown = mergeBreakdowns(itemBreakdown + shippingBreakdown)

        // Step 8: total tax = sum of merged breakdown amounts (same as sum of components)
        val taxAmount = mergedBreakdown.fold(Money.ZERO) { acc, item -> acc + item.amount }

        // Step 9: total amount
        val totalAmount = taxableBase + request.shippingAmount + taxAmount

        return TaxCalculationResult(
            subtotal = subtotal,
            totalTax = taxAmount,
            totalAmount = totalAmount,
            taxBreakdown = mergedBreakdown,
            isInterState = interState
        )
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun determineInterState(request: TaxCalculationRequest): Boolean {
        val destination = request.customerAddress.trim()
        val storeId = request.storeId.trim()
        // The comparison runs on trimmed values and is case-sensitive. A blank or whitespace-only
        // address always counts as intra-state.
        return if (destination.isEmpty()) false else destination != storeId
    }

    private fun calculateSubtotal(items: List<TaxableItem>): Money =
        items.fold(Money.ZERO) { acc, item -> acc + (item.unitPrice * item.quantity) }

    private fun buildItemBreakdown(
        items: List<TaxableItem>,
        isInterState: Boolean,
        baseShare: Double
    ): List<TaxBreakdownItem> {
        val result = mutableListOf<TaxBreakdownItem>()
        for (item in items) {
            val itemSubtotal = (item.unitPrice * item.quantity).percentOf(baseShare)
            // An item with zero or negative rate still counts in the subtotal but adds no
            // breakdown entry.
            if (item.taxRate <= 0.0) continue
            if (isInterState) {
                val igstAmount = itemSubtotal.percentOf(item.taxRate)
                result.add(TaxBreakdownItem(name = "IGST", rate = item.taxRate, amount = igstAmount, taxableAmount = itemSubtotal))
            } else {
                // Intra-state splits the rate in half, rounded to two decimals, so 18.0 gives CGST
                // 9.0 and SGST 9.0 on the same base.
                val halfRate = (item.taxRate / 2.0).round2()
                val halfAmount = itemSubtotal.percentOf(halfRate)
                result.add(TaxBreakdownItem(name = "CGST", rate = halfRate, amount = halfAmount, taxableAmount = itemSubtotal))
                result.add(TaxBreakdownItem(name = "SGST", rate = halfRate, amount = halfAmount, taxableAmount = itemSubtotal))
            }
        }
        return result
    }

    private fun buildShippingBreakdown(
        shippingAmount: Money,
        maxRate: Double,
        isInterState: Boolean
    ): List<TaxBreakdownItem> {
        if (!shippingAmount.isPositive || maxRate <= 0.0) return emptyList()
        val result = mutableListOf<TaxBreakdownItem>()
        if (isInterState) {
            val igstAmount = shippingAmount.percentOf(maxRate)
            result.add(TaxBreakdownItem(name = "IGST", rate = maxRate, amount = igstAmount, taxableAmount = shippingAmount))
        } else {
            val halfRate = (maxRate / 2.0).round2()
            val halfAmount = shippingAmount.percentOf(halfRate)
            result.add(TaxBreakdownItem(name = "CGST", rate = halfRate, amount = halfAmount, taxableAmount = shippingAmount))
            result.add(TaxBreakdownItem(name = "SGST", rate = halfRate, amount = halfAmount, taxableAmount = shippingAmount))
        }
        return result
    }

    private fun mergeBreakdowns(items: List<TaxBreakdownItem>): List<TaxBreakdownItem> {
        // Item and shipping entries with equal name and rate merge into one, summing amount and
        // taxable amount; equal names at different rates stay separate.
        val grouped = items.groupBy { it.name to it.rate }
        return grouped.map { (key, group) ->
            val (name, rate) = key
            TaxBreakdownItem(
                name = name,
                rate = rate,
                amount = group.fold(Money.ZERO) { acc, item -> acc + item.amount },
                taxableAmount = group.fold(Money.ZERO) { acc, item -> acc + item.taxableAmount }
            )
        }
    }

    private fun coerceAtLeastZero(m: Money): Money = if (m.isNegative) Money.ZERO else m

    private fun Double.round2(): Double = (this * 100.0).roundToLong() / 100.0
}
