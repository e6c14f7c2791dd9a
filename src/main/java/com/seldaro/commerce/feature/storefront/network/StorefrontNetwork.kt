package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

actual class StorefrontNetwork actual constructor() : IStorefrontNetwork {

    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed fetch from cancelling the others running on this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    companion object {
        private const val TAG = "StorefrontNetwork"

        // Resolves the instance from Koin, so a StorefrontNetwork binding must be registered
        // before this is called.
        fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get<StorefrontNetwork>()
    }

    /**
     * Segments are joined with "/" under the storefront path, e.g. url("stores", "42", "products")
     * gives "stores/42/products".
     */
    private fun url(vararg segments: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/public/storefront/",
            segments.joinToString("/"),
        )

    // Sends the request on the network scope and hands the decoded body to onResult.
    private fun <T> fetch(
        method: String,
        onResult: (T) -> Unit,
        decode: (String) -> T,
        request: suspend () -> HttpResponse,
    ) {
        // A failed request or decode throws inside this coroutine, so onResult is never called and
        // the error goes to the logging handler instead.
        scope.launch {
            val response = request()
            // onResult runs on Dispatchers.Default, so callers that touch UI state must switch
            // threads themselves.
            onResult(decode(response.bodyAsText()))
        }
    }

    override fun listStores(onResult: (List<StoreListItem>) -> Unit) {
        fetch(
            method = "listStores",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontPage.serializer(StoreListItem.serializer()), body)
                    .payload
            },
        ) {
            seldaroClient.get(url("stores"))
        }
    }

    /**
     * onResult may receive null when the envelope yields no payload.
     */
    override fun getStoreDetail(storeId: String, onResult: (StoreListItem?) -> Unit) {
        fetch(
            method = "getStoreDetail",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontEnvelope.serializer(StoreListItem.serializer()), body)
                    .successPayloadOrNull("getStoreDetail")
            },
        ) {
            seldaroClient.get(url("stores", storeId))
        }
    }

    override fun getStoreProducts(storeId: String, onResult: (List<ProductListItem>) -> Unit) {
        fetch(
            method = "getStoreProducts",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontPage.serializer(StorefrontProductWire.serializer()), body)
                    .payload.map(StorefrontProductWire::toModel)
            },
        ) {
            seldaroClient.get(url("stores", storeId, "products"))
        }
    }

    /**
     * The wire payload is mapped to ProductListItem only when it is non-null.
     */
    override fun getProductDetail(productId: String, onResult: (ProductListItem?) -> Unit) {
        fetch(
            method = "getProductDetail",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontEnvelope.serializer(StorefrontProductWire.serializer()), body)
                    .successPayloadOrNull("getProductDetail")?.toModel()
            },
        ) {
            seldaroClient.get(url("products", productId))
        }
    }

}
