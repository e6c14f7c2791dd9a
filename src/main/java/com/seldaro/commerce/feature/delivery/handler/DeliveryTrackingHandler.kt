/*
 * Fetches delivery trackings through DeliveryTrackingNetwork by order (one or a list) or by
 * tracking number, in callback and suspend forms, and hands callers only each response's payload.
 * Status helpers read a DeliveryTracking locally, using the status strings in the companion
 * object. Instances come from Koin through shared().
 */
package com.seldaro.commerce.feature.delivery.handler

import com.seldaro.commerce.feature.delivery.network.DeliveryTrackingNetwork
import com.seldaro.core.feature.delivery.model.DeliveryEvent
import com.seldaro.core.feature.delivery.model.DeliveryTracking
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest
import org.koin.mp.KoinPlatform

/**
 * Delivery tracking lookups by order or tracking number. [isTerminal]
 * reports whether a tracking has reached DELIVERED / FAILED / RETURNED.
 */
class DeliveryTrackingHandler {

    /**
     * Resolved once when the handler is built, so a DeliveryTrackingNetwork must already be
     * available then.
     */
    private val network: DeliveryTrackingNetwork = DeliveryTrackingNetwork.shared()

    fun trackByOrder(orderId: String, businessId: String, onResult: (DeliveryTracking?) -> Unit) {
        // The callback gets null both when the response is null and when its payload is null.
        network.trackByOrder(TrackByOrderRequest(orderId, businessId)) { onResult(it?.payload) }
    }

    fun listByOrder(orderId: String, businessId: String, onResult: (List<DeliveryTracking>?) -> Unit) {
        network.listByOrder(TrackByOrderRequest(orderId, businessId)) { onResult(it?.payload) }
    }

    fun trackByNumber(trackingNumber: String, onResult: (DeliveryTracking?) -> Unit) {
        network.trackByNumber(TrackByNumberRequest(trackingNumber)) { onResult(it?.payload) }
    }

    // -------- 🧵 Coroutine (suspend) variants --------

    suspend fun trackByOrderAsync(orderId: String, businessId: String): DeliveryTracking? = network.trackByOrderAsync(TrackByOrderRequest(orderId, businessId)).getOrNull()?.payload

    /**
     * getOrNull turns a failed result into null, so failures and empty payloads look the same to
     * callers.
     */
    suspend fun listByOrderAsync(orderId: String, businessId: String): List<DeliveryTracking>? = network.listByOrderAsync(TrackByOrderRequest(orderId, businessId)).getOrNull()?.payload

    suspend fun trackByNumberAsync(trackingNumber: String): DeliveryTracking? = network.trackByNumberAsync(TrackByNumberRequest(trackingNumber)).getOrNull()?.payload

    fun isTerminal(tracking: DeliveryTracking): Boolean = tracking.status in TERMINAL_STATUSES

    /**
     * Takes the first timeline event flagged current, or null for an empty timeline or none
     * flagged.
     */
    fun currentEvent(tracking: DeliveryTracking): DeliveryEvent? = tracking.timeline.firstOrNull { it.isCurrent }

    /**
     * `0..1` progress fraction across the canonical status order.
     * Terminal-but-failure statuses return `1f`.
     */
    fun progressFraction(tracking: DeliveryTracking): Float {
        // FAILED and RETURNED are not in STATUS_ORDER, so without this check they would fall to 0f
        // below.
        if (tracking.status == STATUS_FAILED || tracking.status == STATUS_RETURNED) return 1f
        val idx = STATUS_ORDER.indexOf(tracking.status)
        // IN_TRANSIT sits at index 2 of 5 entries, giving 2 / 4 = 0.5f; DELIVERED gives 1f; an
        // unknown status gives 0f.
        return if (idx < 0) 0f else idx.toFloat() / (STATUS_ORDER.size - 1)
    }

    companion object {
        const val STATUS_PROCESSING = "PROCESSING"
        const val STATUS_PICKED_UP = "PICKED_UP"
        const val STATUS_IN_TRANSIT = "IN_TRANSIT"
        const val STATUS_OUT_FOR_DELIVERY = "OUT_FOR_DELIVERY"
        const val STATUS_DELIVERED = "DELIVERED"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_RETURNED = "RETURNED"

        /**
         * DELIVERED is both terminal and the last entry of STATUS_ORDER.
         */
        private val TERMINAL_STATUSES = setOf(STATUS_DELIVERED, STATUS_FAILED, STATUS_RETURNED)
        private val STATUS_ORDER = listOf(
            STATUS_PROCESSING,
            STATUS_PICKED_UP,
            STATUS_IN_TRANSIT,
            STATUS_OUT_FOR_DELIVERY,
            STATUS_DELIVERED,
        )

        /**
         * Needs a DeliveryTrackingHandler definition registered in the global Koin instance.
         */
        fun shared(): DeliveryTrackingHandler = KoinPlatform.getKoin().get()
    }
}
