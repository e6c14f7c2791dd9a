/*
 * Runs carrier, label and tracking operations in the background and publishes their results
 * through the repository. Each public method launches a coroutine on a private scope, raises the
 * repository's loading flag and passes a request to the network layer. The network callback
 * launches again to store the result and lower the flag. Carrier and label lists are changed by
 * copying the repository's current list, editing the copy and emitting it while a shared mutex is
 * held. Tracking is a single value that each tracking call replaces. Every method returns at once,
 * so callers read outcomes from the repository, not from return values.
 */
package com.seldaro.commerce.feature.shipping.carrier.handler

import com.seldaro.commerce.feature.shipping.carrier.network.ShippingCarrierNetwork
import com.seldaro.commerce.feature.shipping.carrier.repository.ShippingCarrierRepository
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Shipping Carrier handler.
 * Coordinates carrier management + labels + tracking via repository + network.
 */
class ShippingCarrierHandler {

    /**
     * The mutex is in the companion object, so it is shared by every handler instance and also
     * serialises list edits made through different instances.
     */
    companion object {
        private const val TAG = "ShippingCarrierHandler"

        /** Serialises read-copy-emit updates of the repository lists. */
        private val listMutex = Mutex()

        /**
         * Resolves the handler from the global Koin container, so a definition for it must be
         * registered before the first call.
         */
        fun shared(): ShippingCarrierHandler = KoinPlatform.getKoin().get()
    }

    /**
     * Public so callers can observe the carrier, label, tracking and loading state that these
     * methods emit.
     */
    val repository: ShippingCarrierRepository = KoinPlatform.getKoin().get()
    private val network: ShippingCarrierNetwork = KoinPlatform.getKoin().get()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope or its other coroutines.
     * Dispatchers.Default keeps the work off the caller's thread, and the SeldaroScope handler
     * receives uncaught exceptions.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ShippingCarrierHandler")
    )

    // ─── Carrier Operations ───

    fun fetchCarriers(businessId: String) {
        // Because of this launch, fetchCarriers returns before the loading flag is set or the
        // request is sent.
        scope.launch {
            repository.emitIsLoading(true)
            val data = RetrieveCarrierRequest(businessId = businessId)
            // The callback launches again so the repository updates run as coroutines on this
            // scope, whatever thread the network layer calls back on.
            network.retrieveCarriers(data) { response ->
                scope.launch {
                    // The whole list is replaced. A null response or null payload empties it
                    // rather than keeping the old entries: a failed fetch after three carriers
                    // leaves zero.
                    repository.emitCarriers(response?.payload ?: emptyList())
                    repository.emitIsLoading(false)
                    if (response != null) {
                        SeldaroLogger.d(TAG, "fetchCarriers: success, ${response.payload?.size ?: 0} carriers")
                    } else {
                        SeldaroLogger.e(TAG, "fetchCarriers: null result")
                    }
                }
            }
        }
    }

    fun createCarrier(request: CreateCarrierRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.createCarrier(request) { response ->
                scope.launch {
                    // The flag is lowered before the result is checked, so it goes false on
                    // success and on failure alike.
                    repository.emitIsLoading(false)
                    val carrier = response?.payload
                    if (carrier != null) {
                        // Without the lock, two callbacks could copy the same list and the later
                        // emit would drop the other's item. For example, with [A] and concurrent
                        // creates of B and C, the result could be [A, C] instead of [A, B, C].
                        listMutex.withLock {
                            val current = repository.carriers.value.toMutableList()
                            // The carrier is appended at the end without checking whether one with
                            // the same id is already present.
                            current.add(carrier)
                            repository.emitCarriers(current)
                        }
                        SeldaroLogger.d(TAG, "createCarrier: success")
                    } else {
                        SeldaroLogger.e(TAG, "createCarrier: null result")
                    }
                }
            }
        }
    }

    fun updateCarrier(request: UpdateCarrierRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.updateCarrier(request) { response ->
                scope.launch {
                    repository.emitIsLoading(false)
                    val carrier = response?.payload
                    if (carrier != null) {
                        listMutex.withLock {
                            val current = repository.carriers.value.toMutableList()
                            // Matches on the id of the returned carrier. If no entry matches, for
                            // example before any fetch, nothing is emitted, but success is still
                            // logged.
                            val index = current.indexOfFirst { it.id == carrier.id }
                            if (index >= 0) {
                                current[index] = carrier
                                repository.emitCarriers(current)
                            }
                        }
                        SeldaroLogger.d(TAG, "updateCarrier: success")
                    } else {
                        SeldaroLogger.e(TAG, "updateCarrier: null result")
                    }
                }
            }
        }
    }

    fun deleteCarrier(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            val data = DeleteCarrierRequest(id = id, businessId = businessId)
            network.deleteCarrier(data) { response ->
                scope.launch {
                    repository.emitIsLoading(false)
                    // Success means a non-null response whose status is exactly "SUCCESS". Any
                    // other status, or a null response, leaves the list unchanged.
                    if (response?.status == "SUCCESS") {
                        listMutex.withLock {
                            // Filters on the id argument, not on anything in the response. Every
                            // entry with that id is removed.
                            val filtered = repository.carriers.value.filter { it.id != id }
                            repository.emitCarriers(filtered)
                        }
                        SeldaroLogger.d(TAG, "deleteCarrier: success")
                    } else {
                        SeldaroLogger.e(TAG, "deleteCarrier: failed")
                    }
                }
            }
        }
    }

    // ─── Label Operations ───

    fun createLabel(request: CreateLabelRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.createLabel(request) { response ->
                scope.launch {
                    repository.emitIsLoading(false)
                    val label = response?.payload
                    if (label != null) {
                        listMutex.withLock {
                            // Same locked copy-append-emit pattern as for carriers, applied to the
                            // label list.
                            val current = repository.labels.value.toMutableList()
                            current.add(label)
                            repository.emitLabels(current)
                        }
                        SeldaroLogger.d(TAG, "createLabel: success")
                    } else {
                        SeldaroLogger.e(TAG, "createLabel: null result")
                    }
                }
            }
        }
    }

    /**
     * Both filters default to empty strings, and those values are passed into the request as
     * given.
     */
    fun fetchLabels(fulfillmentId: String = "", businessId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val data = RetrieveLabelRequest(fulfillmentId = fulfillmentId, businessId = businessId)
            network.retrieveLabels(data) { response ->
                scope.launch {
                    // Replaces the whole label list, so a null response or payload leaves it
                    // empty.
                    repository.emitLabels(response?.payload ?: emptyList())
                    repository.emitIsLoading(false)
                    if (response != null) {
                        SeldaroLogger.d(TAG, "fetchLabels: success, ${response.payload?.size ?: 0} labels")
                    } else {
                        SeldaroLogger.e(TAG, "fetchLabels: null result")
                    }
                }
            }
        }
    }

    /**
     * Voiding replaces the stored label with the one the server returns, rather than removing it.
     */
    fun voidLabel(id: String, businessId: String) {
        scope.launch {
            repository.emitIsLoading(true)
            val data = VoidLabelRequest(id = id, businessId = businessId)
            network.voidLabel(data) { response ->
                scope.launch {
                    repository.emitIsLoading(false)
                    val label = response?.payload
                    if (label != null) {
                        listMutex.withLock {
                            val current = repository.labels.value.toMutableList()
                            // Matches on the id argument, not on the returned label's id. A label
                            // that isn't in the list is not added.
                            val index = current.indexOfFirst { it.id == id }
                            if (index >= 0) {
                                current[index] = label
                                repository.emitLabels(current)
                            }
                        }
                        SeldaroLogger.d(TAG, "voidLabel: success")
                    } else {
                        SeldaroLogger.e(TAG, "voidLabel: failed")
                    }
                }
            }
        }
    }

    // ─── Tracking Operations ───

    fun createTracking(request: CreateTrackingRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.createTracking(request) { response ->
                scope.launch {
                    // A null response or payload sets the stored tracking to null, clearing any
                    // earlier value.
                    repository.emitTracking(response?.payload)
                    repository.emitIsLoading(false)
                    if (response?.payload != null) {
                        SeldaroLogger.d(TAG, "createTracking: success")
                    } else {
                        SeldaroLogger.e(TAG, "createTracking: null result")
                    }
                }
            }
        }
    }

    /**
     * The business id defaults to an empty string. The result overwrites whatever tracking the
     * previous call stored.
     */
    fun fetchTracking(trackingNumber: String, businessId: String = "") {
        scope.launch {
            repository.emitIsLoading(true)
            val data = RetrieveTrackingRequest(trackingNumber = trackingNumber, businessId = businessId)
            network.retrieveTracking(data) { response ->
                scope.launch {
                    // Create, fetch and add-event calls all write the same single tracking value,
                    // so whichever callback runs last decides what is stored.
                    repository.emitTracking(response?.payload)
                    repository.emitIsLoading(false)
                    if (response?.payload != null) {
                        SeldaroLogger.d(TAG, "fetchTracking: success")
                    } else {
                        SeldaroLogger.e(TAG, "fetchTracking: null result")
                    }
                }
            }
        }
    }

    /**
     * The tracking value returned by the server replaces the stored one as a whole; the new event
     * is not merged into it here.
     */
    fun addTrackingEvent(request: AddTrackingEventRequest) {
        scope.launch {
            repository.emitIsLoading(true)
            network.addTrackingEvent(request) { response ->
                scope.launch {
                    // As in the other tracking calls, a failed request clears the stored tracking
                    // to null.
                    repository.emitTracking(response?.payload)
                    repository.emitIsLoading(false)
                    if (response?.payload != null) {
                        SeldaroLogger.d(TAG, "addTrackingEvent: success")
                    } else {
                        SeldaroLogger.e(TAG, "addTrackingEvent: null result")
                    }
                }
            }
        }
    }
}
