package com.seldaro.core.feature.subscription.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Creates a subscription and passes the response, or null on failure, to [onResult]. */
fun SubscriptionNetwork.create(
    request: CreateSubscriptionRequest,
    onResult: (SubscriptionResponse?) -> Unit
) {
    CoroutineScope(Dispatchers.Default).launch {
        // getOrNull turns any failure into null, so onResult never sees the failure's cause.
        onResult(createAsync(request).getOrNull())
    }
}
