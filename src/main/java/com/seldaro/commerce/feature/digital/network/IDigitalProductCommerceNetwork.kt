/*
 * Declares the digital-product network contract in two parallel forms: callback methods that pass
 * a nullable response, and suspend methods that return a Result. The operations are product
 * create, retrieve, list, update and delete, plus delivery, delivery lookup, delivery listing and
 * download recording. Each takes one request object and appears once in each form.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalDeliveryListResponse
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalDeliveriesRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalDeliveryRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest

interface IDigitalProductCommerceNetwork {

    /**
     * Product operations. A null argument to onResult is the only failure signal these signatures
     * allow, so no error detail reaches the caller.
     */
    fun create(request: CreateDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit)
    fun retrieve(request: RetrieveDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit)
    fun retrieveAll(request: RetrieveAllDigitalProductsRequest, onResult: (DigitalProductListResponse?) -> Unit)
    fun update(request: UpdateDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit)
    /**
     * Delete answers with a product response rather than nothing.
     */
    fun delete(request: DeleteDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit)

    /**
     * Delivery operations. recordDownload answers with a delivery response, not a product
     * response.
     */
    fun deliver(request: DeliverDigitalProductRequest, onResult: (DigitalDeliveryResponse?) -> Unit)
    fun retrieveDelivery(request: RetrieveDigitalDeliveryRequest, onResult: (DigitalDeliveryResponse?) -> Unit)
    fun retrieveAllDeliveries(request: RetrieveAllDigitalDeliveriesRequest, onResult: (DigitalDeliveryListResponse?) -> Unit)
    fun recordDownload(request: RecordDownloadRequest, onResult: (DigitalDeliveryResponse?) -> Unit)

    /**
     * The suspend forms return Result, so a failure can carry its exception, and the wrapped value
     * type is non-null, unlike the nullable callback argument.
     */
    suspend fun createAsync(request: CreateDigitalProductRequest): Result<DigitalProductResponse>
    suspend fun retrieveAsync(request: RetrieveDigitalProductRequest): Result<DigitalProductResponse>
    suspend fun retrieveAllAsync(request: RetrieveAllDigitalProductsRequest): Result<DigitalProductListResponse>
    suspend fun updateAsync(request: UpdateDigitalProductRequest): Result<DigitalProductResponse>
    suspend fun deleteAsync(request: DeleteDigitalProductRequest): Result<DigitalProductResponse>
    /**
     * The async delivery methods mirror the callback delivery methods one to one, with the same
     * request and response types.
     */
    suspend fun deliverAsync(request: DeliverDigitalProductRequest): Result<DigitalDeliveryResponse>
    suspend fun retrieveDeliveryAsync(request: RetrieveDigitalDeliveryRequest): Result<DigitalDeliveryResponse>
    suspend fun retrieveAllDeliveriesAsync(request: RetrieveAllDigitalDeliveriesRequest): Result<DigitalDeliveryListResponse>
    suspend fun recordDownloadAsync(request: RecordDownloadRequest): Result<DigitalDeliveryResponse>
}
