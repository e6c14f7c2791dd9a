/*
 * Runs the billing actions (listing plans, loading the current subscription, starting a checkout
 * session and cancelling a subscription) and exposes their results as state flows held by a shared
 * repository. Each action follows the same path: it marks loading, sets the repository's loading
 * flag and clears its error, then calls the network singleton and handles the nullable response in
 * a callback. On success it writes the result into the repository before reporting true; on
 * failure it logs, stores the server message or a fixed fallback as the error, and reports false.
 * The view model holds no state of its own, so anything else using the same repository sees the
 * same values.
 */
package com.seldaro.compute.feature.billing.viewModel

import com.seldaro.compute.feature.billing.model.BillingPlan
import com.seldaro.compute.feature.billing.model.BillingSubscription
import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.network.BillingNetwork
import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * BillingViewModel.
 *
 * Exposes [allPlans], [currentSubscription], [checkoutUrl], [billingIsLoading] and [error],
 * and offers [listPlans], [retrieveSubscription], [createCheckoutSession] and [cancelSubscription].
 *
 * Network calls and repository updates happen here.
 */
class BillingViewModel : AppViewModel() {

    /**
     * Resolved from Koin once, when the view model is built. Every exposed flow and every emit
     * goes through this instance.
     */
    val repository: BillingRepository =
        KoinPlatform.getKoin().get<BillingRepository>()

    // ═══════════════════════════════════════════════
    // Exposed state
    // ═══════════════════════════════════════════════

    val allPlans: StateFlow<List<BillingPlan>> get() = repository.plans
    /**
     * These getters only forward to the repository's flows, so observers see updates made by any
     * caller of the repository, not just this view model.
     */
    val currentSubscription: StateFlow<BillingSubscription?> get() = repository.currentSubscription
    val checkoutUrl: StateFlow<String?> get() = repository.checkoutUrl
    val billingIsLoading: StateFlow<Boolean> get() = repository.isLoading
    val error: StateFlow<String?> get() = repository.error

    // ═══════════════════════════════════════════════
    // Actions
    // ═══════════════════════════════════════════════

    fun listPlans(callBack: (Boolean) -> Unit) {
        // This is paired with the stopLoading call at the top of the network callback, which runs
        // on both the success and the failure branch.
        startLoading()
        scope.launch {
            // The loading flag is set and the previous error is cleared before the request, so a
            // stale message from an earlier failure never stays visible during a new attempt.
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().listPlans(
                request = ListPlansRequest()
            ) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                // A null response and a response without a payload both go to the failure branch.
                // Unlike the other actions, this one does not check the status field.
                val payload = response?.payload
                if (payload != null) {
                    // callBack(true) runs after emitPlans, so allPlans holds the new list when
                    // the callback reads it.
                    scope.launch {
                        repository.emitPlans(payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "listPlans: null response")
                    scope.launch {
                        // The server's message is preferred. When the response itself is null, the
                        // fixed text is used instead.
                        repository.emitError(response?.message ?: "Failed to list plans")
                    }
                    // The error emit above runs in its own coroutine, so this callback does not
                    // wait for it to finish.
                    callBack(false)
                }
            }
        }
    }

    fun retrieveSubscription(
        request: RetrieveSubscriptionRequest,
        callBack: (Boolean) -> Unit
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().retrieveSubscription(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                // Success requires a non-null response whose status is exactly "SUCCESS". Any
                // other status, even with a payload present, counts as failure.
                if (response != null && response.status == "SUCCESS") {
                    scope.launch {
                        repository.emitCurrentSubscription(response.payload)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "retrieveSubscription: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to retrieve subscription")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun createCheckoutSession(
        request: CreateCheckoutSessionRequest,
        callBack: (Boolean) -> Unit
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().createCheckoutSession(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                val url = response?.checkoutUrl
                // All three checks must pass. For example, status "SUCCESS" with a checkoutUrl of
                // "" or "  " still takes the failure branch and reports false.
                if (response != null && response.status == "SUCCESS" && !url.isNullOrBlank()) {
                    // callBack(true) runs after the URL emit, so checkoutUrl is updated when
                    // callBack runs.
                    scope.launch {
                        repository.emitCheckoutUrl(url)
                        callBack(true)
                    }
                } else {
                    SeldaroLogger.e(TAG, "createCheckoutSession: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to create checkout session")
                    }
                    callBack(false)
                }
            }
        }
    }

    fun cancelSubscription(
        request: CancelSubscriptionRequest,
        callBack: (Boolean) -> Unit
    ) {
        startLoading()
        scope.launch {
            repository.emitIsLoading(true)
            repository.emitError(null)

            BillingNetwork.shared().cancelSubscription(request) { response ->
                stopLoading()
                scope.launch { repository.emitIsLoading(false) }

                // A successful cancel writes nothing to the repository, so currentSubscription
                // keeps its previous value until it is fetched again with retrieveSubscription.
                if (response != null && response.status == "SUCCESS") {
                    callBack(true)
                } else {
                    SeldaroLogger.e(TAG, "cancelSubscription: null response")
                    scope.launch {
                        repository.emitError(response?.message ?: "Failed to cancel subscription")
                    }
                    callBack(false)
                }
            }
        }
    }

    companion object {
        /**
         * This tag is used for every log line written by the failure branches.
         */
        private const val TAG = "BillingViewModel"
    }
}
