/*
 * String constants naming gift states; as plain Strings, nothing limits a field to these six
 * values.
 */
package com.seldaro.core.feature.gathering.feature.gift.model

object GiftStatus {
    const val INITIATED = "INITIATED"
    const val CAPTURED  = "CAPTURED"
    const val FAILED    = "FAILED"
    const val EXPIRED   = "EXPIRED"
    const val REFUNDED  = "REFUNDED"

    const val CONFIRMED = "CONFIRMED"
}
