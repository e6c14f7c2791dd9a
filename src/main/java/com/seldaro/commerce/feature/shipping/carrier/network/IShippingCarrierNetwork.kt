/*
 * Declares the network calls for shipping carriers, labels and shipment tracking in two styles.
 * Ten methods hand a nullable response to an onResult callback. Four suspend variants return a
 * Kotlin Result instead, covering carrier creation, carrier listing, label creation and tracking
 * retrieval. Each request and response type belongs to the core shipping carrier network package.
 */
package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest

interface IShippingCarrierNetwork {
    /**
     * onResult takes a nullable CarrierResponse, so callers must handle a null result as well as a
     * response.
     */
    fun createCarrier(
        request: CreateCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    )

    fun retrieveCarriers(
        request: RetrieveCarrierRequest,
        onResult: (CarrierListResponse?) -> Unit
    )

    fun updateCarrier(
        request: UpdateCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    )

    /**
     * Deleting a carrier also yields a CarrierResponse rather than no value, through the same
     * nullable callback.
     */
    fun deleteCarrier(
        request: DeleteCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    )

    fun createLabel(
        request: CreateLabelRequest,
        onResult: (LabelResponse?) -> Unit
    )

    fun retrieveLabels(
        request: RetrieveLabelRequest,
        onResult: (LabelListResponse?) -> Unit
    )

    /**
     * Voiding a label answers with a LabelResponse, the same type that createLabel produces.
     */
    fun voidLabel(
        request: VoidLabelRequest,
        onResult: (LabelResponse?) -> Unit
    )

    fun retrieveTracking(
        request: RetrieveTrackingRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit
    )

    fun createTracking(
        request: CreateTrackingRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit
    )

    /**
     * Adding one event answers with the whole ShipmentTrackingResponse, the same type that
     * retrieveTracking and createTracking produce.
     */
    fun addTrackingEvent(
        request: AddTrackingEventRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit
    )

    /**
     * Unlike the callback form, a failure here travels inside the Result, and a caller reads it
     * with getOrNull, onFailure or similar.
     */
    suspend fun createCarrierAsync(request: CreateCarrierRequest): Result<CarrierResponse>

    /**
     * The request is nullable here, while the callback retrieveCarriers requires one, so
     * implementations must accept a null request.
     */
    suspend fun retrieveCarriersAsync(request: RetrieveCarrierRequest?): Result<CarrierListResponse>

    suspend fun createLabelAsync(request: CreateLabelRequest): Result<LabelResponse>

    suspend fun retrieveTrackingAsync(request: RetrieveTrackingRequest): Result<ShipmentTrackingResponse>
}
