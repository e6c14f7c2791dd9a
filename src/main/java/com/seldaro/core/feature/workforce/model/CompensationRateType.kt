/*
 * Rate and period kinds as string constants; each value equals its name.
 */
package com.seldaro.core.feature.workforce.model

/** Compensation rate/period kinds. */
object CompensationRateType {
    /**
     * Shares its text with CompensationComponent.HOURLY.
     */
    const val HOURLY = "HOURLY"
    const val DAILY = "DAILY"
    const val WEEKLY = "WEEKLY"
    const val MONTHLY = "MONTHLY"
    const val ANNUAL = "ANNUAL"
    const val PER_UNIT = "PER_UNIT"
    const val PERCENT = "PERCENT"
    const val ONE_TIME = "ONE_TIME"
}
