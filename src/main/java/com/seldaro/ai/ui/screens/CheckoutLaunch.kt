/*
 * Starts a paid checkout for a subscription tier and turns the result into a message the UI can
 * show. launchCheckout asks the repository for a detailed start. Only the Ready case opens its
 * checkout URL through the Compose UriHandler. Every other case is mapped to fixed text by
 * checkoutFailureMessage.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.ui.platform.UriHandler

import com.seldaro.ai.auth.CheckoutStart
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.platform.Logger

private const val CHECKOUT_OPENED_MESSAGE = "Browser opened. Complete payment, then return to this window."

suspend fun launchCheckout(
    repository: com.seldaro.ai.auth.SubscriptionRepository,
    tier: SubscriptionTier,
    uriHandler: UriHandler,
): String = when (val start = repository.startCheckoutDetailed(tier)) {
    is CheckoutStart.Ready -> openCheckout(uriHandler, start.checkoutUrl)
    else -> checkoutFailureMessage(start)
}

fun openCheckout(uriHandler: UriHandler, url: String): String =
    try {
        uriHandler.openUri(url)
        CHECKOUT_OPENED_MESSAGE
    } catch (e: Throwable) {
        Logger.w("CheckoutLaunch", "openUri failed: ${e.message}")
        "Could not open browser. Visit $url manually."
    }

fun checkoutFailureMessage(start: CheckoutStart): String = when (start) {
    is CheckoutStart.Ready -> CHECKOUT_OPENED_MESSAGE
    CheckoutStart.NotSignedIn -> "Sign in to your Examplesoft account first — checkout is tied to your workspace."
    CheckoutStart.BillingNotConfigured ->
        "Card payments aren't switched on for Examplesoft AI yet, so there is nothing to pay here right now. Keep using " +
            "the free tier, or email support@examplesoft.example to arrange an invoice."

    is CheckoutStart.Unavailable -> "Couldn't start checkout — ${start.reason}. Email support@examplesoft.example to upgrade."
}
