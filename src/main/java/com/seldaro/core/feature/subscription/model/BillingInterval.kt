/*
 * Serializable set of billing periods, with case-insensitive parsing from text.
 */
package com.seldaro.core.feature.subscription.model

import kotlinx.serialization.Serializable

@Serializable
enum class BillingInterval {
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    ONE_TIME;

    companion object {
        /**
         * Text that matches no entry, such as "hourly", falls back to MONTHLY.
         */
        fun fromString(v: String): BillingInterval =
            entries.firstOrNull { it.name.equals(v, ignoreCase = true) } ?: MONTHLY
    }
}
