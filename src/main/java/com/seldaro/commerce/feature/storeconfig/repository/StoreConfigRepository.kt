package com.seldaro.commerce.feature.storeconfig.repository

import com.seldaro.core.feature.storeconfig.model.StoreConfigItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory holder for the most recent store config values, stored as raw
 * [StoreConfigItem] values.
 *
 * The `setX` methods write the underlying `StateFlow` value directly, in call
 * order, so they can be called from non-suspending code.
 */
internal class StoreConfigRepository {

    /**
     * StateFlow keeps only the latest list and skips an emit equal to the current value.
     */
    private val _deliveryTypesState = MutableStateFlow<List<StoreConfigItem>>(emptyList())
    val deliveryTypes: StateFlow<List<StoreConfigItem>> = _deliveryTypesState

    private val _paymentMethodsState = MutableStateFlow<List<StoreConfigItem>>(emptyList())
    val paymentMethods: StateFlow<List<StoreConfigItem>> = _paymentMethodsState

    private val _paymentGatewaysState = MutableStateFlow<List<StoreConfigItem>>(emptyList())
    val paymentGateways: StateFlow<List<StoreConfigItem>> = _paymentGatewaysState

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoadingState

    /**
     * Stores the value before returning; use the suspend emit variant from suspending code.
     */
    fun setDeliveryTypes(value: List<StoreConfigItem>) { _deliveryTypesState.value = value }
    fun setPaymentMethods(value: List<StoreConfigItem>) { _paymentMethodsState.value = value }
    fun setPaymentGateways(value: List<StoreConfigItem>) { _paymentGatewaysState.value = value }

    internal suspend fun emitDeliveryTypes(value: List<StoreConfigItem>) { _deliveryTypesState.emit(value) }
    internal suspend fun emitPaymentMethods(value: List<StoreConfigItem>) { _paymentMethodsState.emit(value) }
    internal suspend fun emitPaymentGateways(value: List<StoreConfigItem>) { _paymentGatewaysState.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /**
     * Writes synchronously, so it resets whatever a setter stored just before.
     */
    fun clear() {
        _deliveryTypesState.value = emptyList()
        _paymentMethodsState.value = emptyList()
        _paymentGatewaysState.value = emptyList()
        _isLoadingState.value = false
    }
}
