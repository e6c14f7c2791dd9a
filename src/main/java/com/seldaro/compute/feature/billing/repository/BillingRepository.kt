package com.seldaro.compute.feature.billing.repository

import com.seldaro.compute.feature.billing.model.BillingPlan
import com.seldaro.compute.feature.billing.model.BillingSubscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for the billing feature.
 * Holds reactive [StateFlow] properties that act as a single source of truth for
 * subscription and plan state across the app.
 *
 * Controllers write via the module-internal emit suspend helpers.
 * Views read via the public [StateFlow] properties.
 */
class BillingRepository {
    /**
     * StateFlow ignores a value equal to the current one, so emitting an unchanged plan list does
     * not notify collectors again.
     */
    private val _plans        = MutableStateFlow<List<BillingPlan>>(emptyList())
    /**
     * Exposed as read-only so that only the internal emit helpers can change it.
     */
    val plans: StateFlow<List<BillingPlan>> get() = _plans
    internal suspend fun emitPlans(value: List<BillingPlan>)       { _plans.emit(value) }

    private val _currentSubscription = MutableStateFlow<BillingSubscription?>(null)
    val currentSubscription: StateFlow<BillingSubscription?> get() = _currentSubscription
    internal suspend fun emitCurrentSubscription(value: BillingSubscription?) { _currentSubscription.emit(value) }

    private val _checkoutUrl  = MutableStateFlow<String?>(null)
    val checkoutUrl: StateFlow<String?> get() = _checkoutUrl
    internal suspend fun emitCheckoutUrl(value: String?)           { _checkoutUrl.emit(value) }

    private val _isLoading    = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> get() = _isLoading
    internal suspend fun emitIsLoading(value: Boolean)             { _isLoading.emit(value) }

    private val _error        = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> get() = _error
    internal suspend fun emitError(value: String?)                 { _error.emit(value) }

    // MARK: - Reset

    /** Clear all cached state. */
    fun clear() {
        // Assigning value directly keeps clear callable outside a coroutine. Each flow returns to
        // the value it was created with.
        _plans.value               = emptyList()
        _currentSubscription.value = null
        _checkoutUrl.value         = null
        _isLoading.value           = false
        _error.value               = null
    }
}
