/*
 * Lists payout recurrence periods; kotlinx.serialization encodes each constant by its name.
 */
package com.seldaro.core.feature.payout.status

import kotlinx.serialization.Serializable

@Serializable
enum class PayoutFrequency {
    DAILY,
    WEEKLY,
    BIWEEKLY,
    MONTHLY
}
