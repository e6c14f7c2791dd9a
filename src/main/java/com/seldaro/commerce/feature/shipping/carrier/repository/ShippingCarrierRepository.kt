/*
 * Keeps the latest carriers, labels, shipment tracking and a loading flag, each in its own
 * MutableStateFlow. Each flow is exposed as a read-only StateFlow. Writes go through internal
 * suspend emit functions, so only code in the same module can change the state. clear() resets all
 * four flows to their starting values without suspending.
 */
package com.seldaro.commerce.feature.shipping.carrier.repository

import com.seldaro.core.feature.shipping.carrier.model.ShipmentTracking
import com.seldaro.core.feature.shipping.carrier.model.ShippingCarrier
import com.seldaro.core.feature.shipping.carrier.model.ShippingLabel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ShippingCarrierRepository {
    private val _carriersState = MutableStateFlow<List<ShippingCarrier>>(emptyList())
    /**
     * The getter returns the same mutable flow, typed as StateFlow, so collectors see every later
     * emit.
     */
    val carriers: StateFlow<List<ShippingCarrier>>
        get() = _carriersState

    /**
     * Emitting into a MutableStateFlow does not suspend, and a value equal to the current one
     * reaches no collector.
     */
    internal suspend fun emitCarriers(value: List<ShippingCarrier>) {
        _carriersState.emit(value)
    }

    private val _labelsState = MutableStateFlow<List<ShippingLabel>>(emptyList())
    val labels: StateFlow<List<ShippingLabel>>
        get() = _labelsState

    internal suspend fun emitLabels(value: List<ShippingLabel>) {
        _labelsState.emit(value)
    }

    /**
     * Null is both the starting value and the value clear() restores.
     */
    private val _trackingState = MutableStateFlow<ShipmentTracking?>(null)
    val tracking: StateFlow<ShipmentTracking?>
        get() = _trackingState

    internal suspend fun emitTracking(value: ShipmentTracking?) {
        _trackingState.emit(value)
    }

    private val _isLoadingState = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean>
        get() = _isLoadingState

    internal suspend fun emitIsLoading(value: Boolean) {
        _isLoadingState.emit(value)
    }

    /**
     * Assigning value directly lets clear() run outside a coroutine, unlike the emit functions.
     */
    fun clear() {
        _carriersState.value = emptyList()
        _labelsState.value = emptyList()
        _trackingState.value = null
        _isLoadingState.value = false
    }
}
