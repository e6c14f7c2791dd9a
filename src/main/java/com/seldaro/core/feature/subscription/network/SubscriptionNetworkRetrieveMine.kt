package com.seldaro.core.feature.subscription.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Retrieves the user's subscriptions and passes the response, or null on failure, to [onResult]. */
fun SubscriptionNetwork.retrieveMine(
    userId: String,
    onResult: (SubscriptionResponse?) -> Unit
) {
    // Each call makes a fresh scope and discards its Job, so callers cannot cancel this request.
    CoroutineScope(Dispatchers.Default).launch {
        onResult(retrieveMineAsync(userId).getOrNull())
    }
}
