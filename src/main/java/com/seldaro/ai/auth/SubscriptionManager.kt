package com.seldaro.ai.auth

/**
 * The app's subscription holder, bound once in the subscription module over the [SubscriptionRepository].
 * Callers read the subscription through the repository itself.
 */
class SubscriptionManager(val repository: SubscriptionRepository)
