/*
 * Keeps one user's subscription plans, subscriptions, invoices and the selected plan and
 * subscription in flows backed by saved state, and updates them from network callbacks. Each
 * network method calls startLoading, builds a request, launches on scope and, inside the callback,
 * calls stopLoading before it checks for status "SUCCESS" with a non-null payload. Loads replace a
 * whole list, create and subscribe append one item, and cancel, pause and resume swap the matching
 * entry by id and refresh the selection if it is that entry. Failures are logged, and the mutating
 * methods also pass the message, or a fixed fallback, to onError. Callers read everything through
 * read-only StateFlow views.
 */
package com.seldaro.commerce.feature.subscription.viewModel

import com.seldaro.commerce.feature.subscription.network.CommerceSubscriptionNetwork
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.subscription.model.BillingInterval
import com.seldaro.core.feature.subscription.model.Subscription
import com.seldaro.core.feature.subscription.model.SubscriptionInvoice
import com.seldaro.core.feature.subscription.model.SubscriptionPlan
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

/**
 * The userId is fixed for the instance and goes into every request type that takes one. The same
 * savedState is handed to AppViewModel and used below for each flow, so one store backs both.
 */
class SubscriptionViewModel(
    private val userId: String,
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory(),
) : AppViewModel(savedState) {

    /**
     * Bound to the key "plans" with a list serializer and an empty-list default. The other lists
     * follow the same pattern under their own keys.
     */
    private val _plans: MutableStateFlow<List<SubscriptionPlan>> = savedState.asMutableStateFlow(
        "plans",
        ListSerializer(SubscriptionPlan.serializer()),
        emptyList(),
    )
    private val _subscriptions: MutableStateFlow<List<Subscription>> = savedState.asMutableStateFlow(
        "subscriptions",
        ListSerializer(Subscription.serializer()),
        emptyList(),
    )
    private val _invoices: MutableStateFlow<List<SubscriptionInvoice>> = savedState.asMutableStateFlow(
        "invoices",
        ListSerializer(SubscriptionInvoice.serializer()),
        emptyList(),
    )
    /**
     * Uses the nullable variant, where null means nothing is selected. The default is null.
     */
    private val _selectedPlan: MutableStateFlow<SubscriptionPlan?> =
        savedState.asMutableStateFlowNullable("selectedPlan", SubscriptionPlan.serializer().nullable, null)
    private val _selectedSubscription: MutableStateFlow<Subscription?> =
        savedState.asMutableStateFlowNullable("selectedSubscription", Subscription.serializer().nullable, null)

    /**
     * These are typed as read-only views, so only this class's methods assign to the backing
     * flows.
     */
    val plans: StateFlow<List<SubscriptionPlan>> = _plans
    val subscriptions: StateFlow<List<Subscription>> = _subscriptions
    val invoices: StateFlow<List<SubscriptionInvoice>> = _invoices
    val selectedPlan: StateFlow<SubscriptionPlan?> = _selectedPlan
    val selectedSubscription: StateFlow<Subscription?> = _selectedSubscription

    /**
     * Replaces the whole plan list on success. On failure the old list stays, nothing is reported
     * back to the caller and only a log line is written.
     */
    fun loadPlans(businessId: String) {
        // Loading starts before launch. Both branches of the callback call stopLoading first, so
        // the flag is cleared on success and on failure.
        startLoading()
        val request = RetrievePlansRequest(businessId = businessId)
        scope.launch {
            CommerceSubscriptionNetwork.shared().retrievePlans(request) { response ->
                stopLoading()
                // The safe call lets a null response reach the else branch, which logs a null
                // message.
                if (response?.status == "SUCCESS" && response.payload != null) {
                    // Reads payload again into a non-null local value. The check above has already
                    // ruled out null, so the elvis return only guards a second read of the
                    // property.
                    val payload = response.payload ?: return@retrievePlans
                    _plans.value = payload.plans
                    SeldaroLogger.d("SubscriptionViewModel", "Loaded ${payload.plans.size} plans")
                } else {
                    SeldaroLogger.e("SubscriptionViewModel", "Failed to load plans: ${response?.message}")
                }
            }
        }
    }

    /**
     * The price arrives as a Double and the interval as a String. Both are converted before the
     * request is built.
     */
    fun createPlan(
        businessId: String,
        name: String,
        description: String = "",
        price: Double,
        currencyCode: String = "INR",
        billingInterval: String = "MONTHLY",
        trialDays: Int = 0,
        features: List<String> = emptyList(),
        maxSubscribers: Int = 0,
        onSuccess: (SubscriptionPlan) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val money = Money.fromDouble(price)
        // Matches the enum name exactly and is case-sensitive. Any string with no matching entry,
        // such as "monthly", silently falls back to MONTHLY instead of failing.
        val interval = BillingInterval.entries.find { it.name == billingInterval } ?: BillingInterval.MONTHLY
        val request = CreatePlanRequest(
            businessId = businessId,
            name = name,
            description = description,
            price = money,
            currencyCode = currencyCode,
            billingInterval = interval,
            trialDays = trialDays,
            features = features,
            maxSubscribers = maxSubscribers,
        )
        scope.launch {
            CommerceSubscriptionNetwork.shared().createPlan(request) { response ->
                stopLoading()
                // Success here needs payload.plan, not just payload. A SUCCESS response whose
                // payload has no plan goes to onError with the response message.
                if (response?.status == "SUCCESS" && response.payload?.plan != null) {
                    val plan = response.payload?.plan ?: return@createPlan
                    // Appends the new plan to the cached list without checking for duplicates. A
                    // later loadPlans replaces the list with the server's copy.
                    _plans.value = _plans.value + plan
                    SeldaroLogger.d("SubscriptionViewModel", "Created plan: ${plan.id}")
                    onSuccess(plan)
                } else {
                    // A null response or null message is replaced by the fixed fallback text, so
                    // onError always gets a non-null string.
                    val error = response?.message ?: "Failed to create plan"
                    SeldaroLogger.e("SubscriptionViewModel", error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun selectPlan(plan: SubscriptionPlan?) {
        _selectedPlan.value = plan
    }

    /**
     * Null businessId and status are passed through to the request unchanged. The result replaces
     * the cached list, so the list only ever holds the latest filter's results.
     */
    fun loadSubscriptions(businessId: String? = null, status: String? = null) {
        startLoading()
        val request = RetrieveSubscriptionsRequest(
            userId = userId,
            businessId = businessId,
            status = status,
        )
        scope.launch {
            CommerceSubscriptionNetwork.shared().retrieveSubscriptions(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload != null) {
                    val payload = response.payload ?: return@retrieveSubscriptions
                    _subscriptions.value = payload.subscriptions
                    SeldaroLogger.d("SubscriptionViewModel", "Loaded ${payload.subscriptions.size} subscriptions")
                } else {
                    SeldaroLogger.e("SubscriptionViewModel", "Failed to load subscriptions: ${response?.message}")
                }
            }
        }
    }

    fun subscribe(
        planId: String,
        businessId: String,
        paymentMethodId: String = "",
        onSuccess: (Subscription) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = CreateSubscriptionRequest(
            planId = planId,
            userId = userId,
            businessId = businessId,
            paymentMethodId = paymentMethodId,
        )
        scope.launch {
            CommerceSubscriptionNetwork.shared().createSubscription(request) { response ->
                stopLoading()
                // As in createPlan, success requires the subscription itself in the payload.
                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    val subscription = response.payload?.subscription ?: return@createSubscription
                    // Appends the new subscription without a duplicate check, which makes it
                    // visible to hasActiveSubscription at once.
                    _subscriptions.value = _subscriptions.value + subscription
                    SeldaroLogger.d("SubscriptionViewModel", "Subscribed: ${subscription.id}")
                    onSuccess(subscription)
                } else {
                    val error = response?.message ?: "Failed to subscribe"
                    SeldaroLogger.e("SubscriptionViewModel", error)
                    onError(error)
                }
            }
        }
    }

    /**
     * cancelAtPeriodEnd defaults to true and is sent as given. The returned subscription, not a
     * local edit, becomes the cached state.
     */
    fun cancelSubscription(
        subscriptionId: String,
        cancelAtPeriodEnd: Boolean = true,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = CancelSubscriptionRequest(
            id = subscriptionId,
            userId = userId,
            cancelAtPeriodEnd = cancelAtPeriodEnd,
        )
        scope.launch {
            CommerceSubscriptionNetwork.shared().cancelSubscription(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    val subscription = response.payload?.subscription ?: return@cancelSubscription
                    // Swaps in the server's copy for the entry with the same id and keeps the list
                    // order. If no entry has that id, the list keeps the same contents.
                    _subscriptions.value = _subscriptions.value.map {
                        if (it.id == subscriptionId) subscription else it
                    }
                    // Keeps the selected subscription in step with the list. A different selection
                    // is left untouched.
                    if (_selectedSubscription.value?.id == subscriptionId) {
                        _selectedSubscription.value = subscription
                    }
                    SeldaroLogger.d("SubscriptionViewModel", "Cancelled subscription: $subscriptionId")
                    onSuccess()
                } else {
                    val error = response?.message ?: "Failed to cancel subscription"
                    SeldaroLogger.e("SubscriptionViewModel", error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Follows the same pattern as cancelSubscription: the returned subscription replaces the
     * matching list entry and the selection. Only the callback messages differ.
     */
    fun pauseSubscription(
        subscriptionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = PauseSubscriptionRequest(id = subscriptionId, userId = userId)
        scope.launch {
            CommerceSubscriptionNetwork.shared().pauseSubscription(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    val subscription = response.payload?.subscription ?: return@pauseSubscription
                    _subscriptions.value = _subscriptions.value.map {
                        if (it.id == subscriptionId) subscription else it
                    }
                    if (_selectedSubscription.value?.id == subscriptionId) {
                        _selectedSubscription.value = subscription
                    }
                    SeldaroLogger.d("SubscriptionViewModel", "Paused subscription: $subscriptionId")
                    onSuccess()
                } else {
                    val error = response?.message ?: "Failed to pause subscription"
                    SeldaroLogger.e("SubscriptionViewModel", error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Mirrors pauseSubscription. The server's returned subscription replaces the cached entry and
     * the selection.
     */
    fun resumeSubscription(
        subscriptionId: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        startLoading()
        val request = ResumeSubscriptionRequest(id = subscriptionId, userId = userId)
        scope.launch {
            CommerceSubscriptionNetwork.shared().resumeSubscription(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload?.subscription != null) {
                    val subscription = response.payload?.subscription ?: return@resumeSubscription
                    _subscriptions.value = _subscriptions.value.map {
                        if (it.id == subscriptionId) subscription else it
                    }
                    if (_selectedSubscription.value?.id == subscriptionId) {
                        _selectedSubscription.value = subscription
                    }
                    SeldaroLogger.d("SubscriptionViewModel", "Resumed subscription: $subscriptionId")
                    onSuccess()
                } else {
                    val error = response?.message ?: "Failed to resume subscription"
                    SeldaroLogger.e("SubscriptionViewModel", error)
                    onError(error)
                }
            }
        }
    }

    /**
     * Passing null clears the selection. It does not affect the list.
     */
    fun selectSubscription(subscription: Subscription?) {
        _selectedSubscription.value = subscription
    }

    /**
     * Both filters are optional, and userId is always sent. The result replaces _invoices
     * wholesale, so invoices from a previous filter are dropped.
     */
    fun loadInvoices(subscriptionId: String? = null, businessId: String? = null) {
        startLoading()
        val request = RetrieveInvoicesRequest(
            subscriptionId = subscriptionId,
            userId = userId,
            businessId = businessId,
        )
        scope.launch {
            CommerceSubscriptionNetwork.shared().retrieveInvoices(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" && response.payload != null) {
                    val payload = response.payload ?: return@retrieveInvoices
                    _invoices.value = payload.invoices
                    SeldaroLogger.d("SubscriptionViewModel", "Loaded ${payload.invoices.size} invoices")
                } else {
                    SeldaroLogger.e("SubscriptionViewModel", "Failed to load invoices: ${response?.message}")
                }
            }
        }
    }

    /**
     * Checks only the cached list and makes no network call, so the answer reflects the last load
     * or local change. Status matching is exact: ACTIVE or TRIAL returns true, while PAUSED, or a
     * lowercase "active", returns false.
     */
    fun hasActiveSubscription(planId: String): Boolean {
        return _subscriptions.value.any {
            it.planId == planId && (it.status == "ACTIVE" || it.status == "TRIAL")
        }
    }
}
