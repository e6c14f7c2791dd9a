package com.seldaro.core.feature.subscription.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Retrieves a business's plans and passes the response, or null on failure, to [onResult]. */
fun SubscriptionNetwork.retrievePlans(
    businessId: String,
    onResult: (PlanResponse?) -> Unit
) {
    CoroutineScope(Dispatchers.Default).launch {
        // onResult runs off the calling thread, and a null response means retrievePlansAsync
        // failed.
        onResult(retrievePlansAsync(businessId).getOrNull())
    }
}
