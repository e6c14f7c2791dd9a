/*
 * Holds shared string constants: operation names, API path prefixes for subscriptions, plans and
 * invoices, and the matching collection names.
 */
package com.seldaro.core.feature.subscription.event

/**
 * The private constructor prevents instances, so only the companion's constants are used.
 */
class SubscriptionEvent private constructor() {
    companion object {
        const val LIST = "LIST"
        const val RETRIEVE = "RETRIEVE"
        const val CREATE = "CREATE"
        const val UPDATE = "UPDATE"
        const val CANCEL = "CANCEL"
        const val PAUSE = "PAUSE"
        const val RESUME = "RESUME"

        const val subscriptionApi = "/api/subscription/"
        const val planApi = "/api/subscription-plan/"
        const val invoiceApi = "/api/subscription-invoice/"

        const val collectionSubscription = "Subscription"
        const val collectionPlan = "SubscriptionPlan"
        const val collectionInvoice = "SubscriptionInvoice"
    }
}
