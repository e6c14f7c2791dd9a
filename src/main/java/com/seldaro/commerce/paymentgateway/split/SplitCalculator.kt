/*
 * Turns a single-currency item list into one split per seller, each carrying a percentage
 * commission, plus the overall total.
 */
package com.seldaro.commerce.paymentgateway.split

import kotlin.math.roundToLong

object SplitCalculator {

    fun calculate(
        items: List<SplitItem>,
        commissionPercent: Double = 10.0
    ): SplitPayment {
        require(items.isNotEmpty()) { "Cannot calculate split for an empty item list." }

        val currencies = items.map { it.currency }.distinct()
        // Mixed currencies fail here with IllegalArgumentException before any amounts are summed.
        require(currencies.size == 1) {
            "All items must share the same currency. Found: $currencies"
        }

        val currency = currencies.first()

        // Group items by seller ID
        val grouped = items.groupBy { it.sellerId }

        // Sum per-seller amounts
        val splits = grouped.map { (sellerId, sellerItems) ->
            val sellerAmount = sellerItems.sumOf { it.amount }
            // roundToLong rounds to the nearest whole value, with halves going up: 1005 at 10.0
            // percent gives 100.5, which is stored as 101.
            val commission = (sellerAmount * commissionPercent / 100.0).roundToLong()
            PaymentSplit(
                sellerId = sellerId,
                amount = sellerAmount,
                commission = commission
            )
        }

        // The total excludes commission and equals the sum of every item amount; splits keep the
        // order in which each seller first appears.
        val totalAmount = splits.sumOf { it.amount }

        return SplitPayment(
            totalAmount,
            currency,
            splits,
            commissionPercent
        )
    }
}
