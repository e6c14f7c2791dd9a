package com.seldaro.core.feature.subscription.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Cancels a subscription and passes the response, or null on failure, to [onResult]. */
fun SubscriptionNetwork.cancel(
    request: CancelSubscriptionRequest,
    onResult: (SubscriptionResponse?) -> Unit
) {
    // onResult is invoked on a Dispatchers.Default thread, so callers must switch threads before
    // any UI work.
    CoroutineScope(Dispatchers.Default).launch {
        onResult(cancelAsync(request).getOrNull())
    }
}
