/*
 * Pay-component codes kept as plain strings, each value identical to its constant name.
 */
package com.seldaro.core.feature.workforce.model

/** Compensation pay-component codes. */
object CompensationComponent {
    const val BASE = "BASE"
    const val ALLOWANCE = "ALLOWANCE"
    const val BONUS = "BONUS"
    const val OVERTIME = "OVERTIME"
    const val COMMISSION = "COMMISSION"
    const val PIECE_RATE = "PIECE_RATE"
    const val TIP_SHARE = "TIP_SHARE"
    const val DEDUCTION = "DEDUCTION"
    /**
     * Same string as CompensationRateType.HOURLY.
     */
    const val HOURLY = "HOURLY"
}
