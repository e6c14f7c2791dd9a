package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class StorefrontNetwork : IStorefrontNetwork {

    private val json: Json = AppJson.json

    public companion object {
        /**
         * Resolves from the global Koin instance, so Koin must already be started with a
         * StorefrontNetwork definition before the first call; otherwise Koin throws.
         */
        public fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get()
    }

    public override fun getCategories(businessId: String, onResult: (List<CategoryItem>) -> Unit) {
        fetch(
            "getCategories",
            onResult,
            { body ->
                json.decodeFromString<StorefrontEnvelope<List<CategoryItem>>>(body)
                    .successPayloadOrNull("getCategories")
            },
        ) {
            seldaroClient.get(url("categories")) {
                parameter("businessId", businessId)
            }
        }
    }

    public override fun searchProducts(query: String, onResult: (List<ProductListItem>) -> Unit) {
        // Search results are decoded as a page rather than an envelope, so no ERROR status check
        // applies here; each wire product is converted with toModel.
        fetch(
            "searchProducts",
            onResult,
            { body ->
                json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body)
                    .payload.map(StorefrontProductWire::toModel)
            },
        ) {
            seldaroClient.get(url("search")) {
                parameter("q", query)
            }
        }
    }

    public override fun getFeatured(onResult: (FeaturedContent) -> Unit) {
        // toModel runs only after the envelope check passes, so an error or empty response yields
        // null instead of a model.
        fetch(
            "getFeatured",
            onResult,
            { body ->
                json.decodeFromString<StorefrontEnvelope<StorefrontFeaturedWire>>(body)
                    .successPayloadOrNull("getFeatured")?.toModel()
            },
        ) { seldaroClient.get(url("featured")) }
    }

    /**
     * Returns the payload unless the envelope has status ERROR or carries no payload;
     * those cases are logged and give null.
     */
    private fun <T> StorefrontEnvelope<T>.successPayloadOrNull(method: String): T? =
        if (status != "ERROR" && payload != null) {
            payload
        } else {
            SeldaroLogger.e("StorefrontNetwork", "$method: server error (${message ?: "no payload"})")
            null
        }
}
