package com.seldaro.commerce.feature.delivery.network

import com.seldaro.core.feature.delivery.network.DeliveryTrackingListResponse
import com.seldaro.core.feature.delivery.network.DeliveryTrackingResponse
import com.seldaro.core.feature.delivery.network.TrackByNumberRequest
import com.seldaro.core.feature.delivery.network.TrackByOrderRequest

/**
 * REST contract for `delivery-tracking`. Implemented by [DeliveryTrackingNetwork].
 * Callbacks receive `null` when the network call or parsing fails (logged rather than raised).
 */
internal interface IDeliveryTrackingNetwork {

    /** Tracks a delivery by its tracking number. */
    fun trackByNumber(request: TrackByNumberRequest, onResult: (DeliveryTrackingResponse?) -> Unit)

    /** POST /api/delivery-tracking/ (TRACK_BY_ORDER) */
    fun trackByOrder(request: TrackByOrderRequest, onResult: (DeliveryTrackingResponse?) -> Unit)

    /** POST /api/delivery-tracking/ (LIST_BY_ORDER) */
    fun listByOrder(request: TrackByOrderRequest, onResult: (DeliveryTrackingListResponse?) -> Unit)
}
