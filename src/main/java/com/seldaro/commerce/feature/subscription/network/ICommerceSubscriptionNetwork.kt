/*
 * Declares the module-internal network contract for subscription plans, subscriptions and
 * invoices, and offers every operation in two forms. Callback methods pass their outcome to
 * onResult as a nullable response. Each Async counterpart takes the same request type and returns
 * a Result wrapping a non-null response. Callers can pick either style for each call, and the
 * contract imposes no order between calls.
 */
package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest

/**
 * Because the interface is internal, only code in the same module can reference it, so
 * implementations and injection bindings must live there too.
 */
internal interface ICommerceSubscriptionNetwork {
    /**
     * Callback variants are also suspend functions, so they must be called from a coroutine even
     * though the result arrives through onResult rather than as a return value.
     */
    suspend fun retrievePlans(request: RetrievePlansRequest, onResult: (PlanResponse?) -> Unit)
    suspend fun createPlan(request: CreatePlanRequest, onResult: (PlanResponse?) -> Unit)
    suspend fun updatePlan(request: UpdatePlanRequest, onResult: (PlanResponse?) -> Unit)
    suspend fun createSubscription(request: CreateSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun cancelSubscription(request: CancelSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun pauseSubscription(request: PauseSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun resumeSubscription(request: ResumeSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun retrieveSubscriptions(request: RetrieveSubscriptionsRequest, onResult: (SubscriptionResponse?) -> Unit)
    suspend fun retrieveInvoices(request: RetrieveInvoicesRequest, onResult: (InvoiceResponse?) -> Unit)

    /**
     * Async variants report their outcome through Result, so callers use getOrNull, fold or
     * similar instead of checking onResult's argument for null.
     */
    suspend fun createPlanAsync(request: CreatePlanRequest): Result<PlanResponse>

    suspend fun retrievePlansAsync(request: RetrievePlansRequest): Result<PlanResponse>

    suspend fun updatePlanAsync(request: UpdatePlanRequest): Result<PlanResponse>

    suspend fun createSubscriptionAsync(request: CreateSubscriptionRequest): Result<SubscriptionResponse>

    suspend fun retrieveSubscriptionsAsync(request: RetrieveSubscriptionsRequest): Result<SubscriptionResponse>

    suspend fun cancelSubscriptionAsync(request: CancelSubscriptionRequest): Result<SubscriptionResponse>

    suspend fun pauseSubscriptionAsync(request: PauseSubscriptionRequest): Result<SubscriptionResponse>

    suspend fun resumeSubscriptionAsync(request: ResumeSubscriptionRequest): Result<SubscriptionResponse>

    suspend fun retrieveInvoicesAsync(request: RetrieveInvoicesRequest): Result<InvoiceResponse>
}
