/*
 * Outcomes of starting a checkout: a ready URL with pricing figures, or one of three cases where
 * no URL is given.
 */
package com.seldaro.ai.auth

sealed interface CheckoutStart {
    /**
     * Only the URL is required; the count and amount fields default to zero.
     */
    data class Ready(
        val checkoutUrl: String,
        val seats: Long = 0,
        val quantity: Long = 0,
        val unitAmountMinorInr: Long = 0,
        val totalAmountMinorInr: Long = 0
    ) : CheckoutStart
    data object BillingNotConfigured : CheckoutStart
    data object NotSignedIn : CheckoutStart
    data class Unavailable(val reason: String) : CheckoutStart
}
