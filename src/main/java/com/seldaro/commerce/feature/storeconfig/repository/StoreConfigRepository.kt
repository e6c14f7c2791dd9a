package com.seldaro.commerce.feature.storeconfig.repository

import com.seldaro.core.feature.storeconfig.model.StoreConfigItem
import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory holder for the most recent store config values, stored as raw
 * [StoreConfigItem] values.
 *
 * The `setX` methods launch the emit into the underlying `StateFlow` on the
 * repository's `Dispatchers.Default` scope, so they can be called from
 * non-suspending code.
 */
internal class StoreConfigRepository {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later setters still run;
     * the handler logs the failure.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("StoreConfigRepository")
    )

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
     * Returns before the value is stored; use the suspend emit variant when the caller must see it
     * stored first.
     */
    fun setDeliveryTypes(value: List<StoreConfigItem>) { scope.launch { _deliveryTypesState.emit(value) } }
    fun setPaymentMethods(value: List<StoreConfigItem>) { scope.launch { _paymentMethodsState.emit(value) } }
    fun setPaymentGateways(value: List<StoreConfigItem>) { scope.launch { _paymentGatewaysState.emit(value) } }

    internal suspend fun emitDeliveryTypes(value: List<StoreConfigItem>) { _deliveryTypesState.emit(value) }
    internal suspend fun emitPaymentMethods(value: List<StoreConfigItem>) { _paymentMethodsState.emit(value) }
    internal suspend fun emitPaymentGateways(value: List<StoreConfigItem>) { _paymentGatewaysState.emit(value) }
    internal suspend fun emitIsLoading(value: Boolean) { _isLoadingState.emit(value) }

    /**
     * Writes synchronously, so a setter launched just before may still land after this reset.
     */
    fun clear() {
        _deliveryTypesState.value = emptyList()
        _paymentMethodsState.value = emptyList()
        _paymentGatewaysState.value = emptyList()
        _isLoadingState.value = false
    }
}
