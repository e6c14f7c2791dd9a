/*
 * String constants naming who receives a gift: couple, groom or bride.
 */
package com.seldaro.core.feature.gathering.feature.gift.model

object GiftRecipient {
    const val COUPLE = "COUPLE"
    const val GROOM  = "GROOM"
    const val BRIDE  = "BRIDE"
}
