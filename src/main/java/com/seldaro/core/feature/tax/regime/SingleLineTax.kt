package com.seldaro.core.feature.tax.regime

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.tax.model.TaxBreakdownItem
import com.seldaro.core.feature.tax.model.TaxCalculationRequest
import com.seldaro.core.feature.tax.model.TaxCalculationResult

/**
 * Shared engine for levies whose output is a single labelled line per rate
 * rather than a structured split: VAT and sales tax.
 *
 * Each taxed item yields a line at its own rate; shipping is taxed at the
 * highest item rate. Lines with the same name and rate are merged.
 */
internal object SingleLineTax {

    fun calculate(request: TaxCalculationRequest, label: String): TaxCalculationResult {
        if (request.items.isEmpty()) return TaxCalculationResult()

        val subtotal = request.items.fold(Money.ZERO) { acc, i -> acc + i.unitPrice * i.quantity }
        // The discount lowers each item line by the item's share of the subtotal.
        val taxable  = (subtotal - request.discountAmount).coerceAtLeastZero()
        val baseShare = if (subtotal.isPositive) taxable.amountInSmallestUnit * 100.0 / subtotal.amountInSmallestUnit else 100.0

        // Per-item lines, then shipping — each as its own line.
        val itemLines = request.items
            .mapNotNull { item ->
                if (item.taxRate <= 0.0) {
                    // A zero or negative rate yields no line, so an all-exempt order has an empty
                    // breakdown.
                    null
                } else {
                    val amount = (item.unitPrice * item.quantity).percentOf(baseShare)
                    TaxBreakdownItem(
                        name          = label,
                        rate          = item.taxRate,
                        amount        = amount.percentOf(item.taxRate),
                        taxableAmount = amount,
                    )
                }
            }

        // The highest rate of any item is used, so items at 0% and 20% tax shipping at 20%.
        val shippingRate = request.items.maxOfOrNull { it.taxRate }
            ?: 0.0
        // Shipping gets no line when it is zero or negative or every rate is at most zero.
        val shippingLines = if (request.shippingAmount.isPositive && shippingRate > 0.0) {
            listOf(TaxBreakdownItem(label, shippingRate,
                request.shippingAmount.percentOf(shippingRate), request.shippingAmount))
        } else emptyList()

        // Merge lines that share a name and rate into one line.
        val groups = linkedMapOf<Pair<String, Double>, MutableList<TaxBreakdownItem>>()
        // Lines are keyed by label and rate, so shipping at 20% folds into the 20% item line. For
        // items of 100 and 50 plus shipping of 10, the merged taxable amount is 160. Tax is summed
        // per line, not recomputed on the merged amount.
        for (ln in itemLines + shippingLines) {
            groups.getOrPut(ln.name to ln.rate) { mutableListOf() }.add(ln)
        }
        val breakdown = groups.map { (key, lines) ->
            TaxBreakdownItem(
                name          = key.first,
                rate          = key.second,
                amount        = lines.fold(Money.ZERO) { acc, li -> acc + li.amount },
                taxableAmount = lines.fold(Money.ZERO) { acc, li -> acc + li.taxableAmount },
            )
        }
        val taxTotal = breakdown.fold(Money.ZERO) { acc, b -> acc + b.amount }

        // The grand total is the discounted subtotal plus shipping plus the merged tax total.
        return TaxCalculationResult(
            subtotal         = subtotal,
            totalTax         = taxTotal,
            totalAmount      = taxable + request.shippingAmount + taxTotal,
            taxBreakdown     = breakdown,
        )
    }
}
