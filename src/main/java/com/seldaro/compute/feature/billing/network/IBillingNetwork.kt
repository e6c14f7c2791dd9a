/*
 * Declares four suspend billing calls, each taking a request model and delivering its matching
 * response model through an onResult callback instead of returning it. Every callback accepts
 * null, so callers must handle a missing response.
 */
package com.seldaro.compute.feature.billing.network

import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CancelSubscriptionResponse
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionResponse
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.ListPlansResponse
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionResponse

interface IBillingNetwork {
    suspend fun listPlans(
        request: ListPlansRequest,
        onResult: (ListPlansResponse?) -> Unit
    )

    suspend fun createCheckoutSession(
        request: CreateCheckoutSessionRequest,
        onResult: (CreateCheckoutSessionResponse?) -> Unit
    )

    /**
     * Even a non-null response can carry a null payload, since that field is nullable and defaults
     * to null.
     */
    suspend fun retrieveSubscription(
        request: RetrieveSubscriptionRequest,
        onResult: (RetrieveSubscriptionResponse?) -> Unit
    )

    suspend fun cancelSubscription(
        request: CancelSubscriptionRequest,
        onResult: (CancelSubscriptionResponse?) -> Unit
    )
}
