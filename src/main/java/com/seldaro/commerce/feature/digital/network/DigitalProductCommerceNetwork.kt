package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.di.SeldaroKoin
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
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each method pairs a fixed command name with the response type its callback expects. Changing one
 * without the other makes the reply decode as the wrong type.
 */
class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {

    companion object {
        private const val TAG = "DigitalProductCommerceNetwork"

        /** Resolves the instance registered in the root Koin scope. */
        fun shared(): DigitalProductCommerceNetwork =
            SeldaroKoin.getKoin().get<DigitalProductCommerceNetwork>()
    }

    // Shared JSON instance
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed call from cancelling this scope or other calls already in
     * flight. Uncaught exceptions reach the logging handler instead of the caller. Each method
     * returns as soon as its coroutine is launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    // region [ Digital Product Lifecycle ]

    override fun create(request: CreateDigitalProductRequest, onResult: (DigitalProductResponse) -> Unit) {
        // The request is encoded inside the coroutine. If encoding throws, command is never
        // reached, so this path never calls onResult and the error is only logged.
        scope.launch { command("seldaro-commerce::createDigitalProduct", json.encodeToString(request), onResult) }
    }

    override fun retrieve(request: RetrieveDigitalProductRequest, onResult: (DigitalProductResponse) -> Unit) {
        scope.launch { command("seldaro-commerce::fetchAccountDigitalProduct", json.encodeToString(request), onResult) }
    }

    override fun retrieveAll(request: RetrieveAllDigitalProductsRequest, onResult: (DigitalProductListResponse) -> Unit) {
        // The name differs from the single-item one only by its plural ending, so keep the two
        // paired with the right request type.
        scope.launch { command("seldaro-commerce::fetchAccountDigitalProducts", json.encodeToString(request), onResult) }
    }

    override fun update(request: UpdateDigitalProductRequest, onResult: (DigitalProductResponse) -> Unit) {
        scope.launch { command("seldaro-commerce::updateDigitalProduct", json.encodeToString(request), onResult) }
    }

    override fun delete(request: DeleteDigitalProductRequest, onResult: (DigitalProductResponse) -> Unit) {
        scope.launch { command("seldaro-commerce::deleteDigitalProduct", json.encodeToString(request), onResult) }
    }

    // endregion

    // region [ Digital Delivery ]

    override fun deliver(request: DeliverDigitalProductRequest, onResult: (DigitalDeliveryResponse) -> Unit) {
        scope.launch { command("seldaro-commerce::deliverDigitalProduct", json.encodeToString(request), onResult) }
    }

    override fun retrieveDelivery(request: RetrieveDigitalDeliveryRequest, onResult: (DigitalDeliveryResponse) -> Unit) {
        scope.launch { command("seldaro-commerce::fetchAccountDigitalDelivery", json.encodeToString(request), onResult) }
    }

    override fun retrieveAllDeliveries(request: RetrieveAllDigitalDeliveriesRequest, onResult: (DigitalDeliveryListResponse) -> Unit) {
        scope.launch { command("seldaro-commerce::fetchAccountDigitalDeliveries", json.encodeToString(request), onResult) }
    }

    override fun recordDownload(request: RecordDownloadRequest, onResult: (DigitalDeliveryResponse) -> Unit) {
        // A recorded download reports back as a delivery, not as a separate download type.
        scope.launch { command("seldaro-commerce::recordDigitalDownload", json.encodeToString(request), onResult) }
    }

    // endregion

}
