package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Posts compute marketplace requests and decodes their responses.
 */
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    /**
     * Koin's get throws if Koin is not started or no ComputeMarketplaceNetwork definition is
     * registered.
     */
    companion object {
        /**
         * Resolves the shared ComputeMarketplaceNetwork from Koin's root scope.
         */
        fun shared(): ComputeMarketplaceNetwork = KoinPlatform.getKoin()
            .get<ComputeMarketplaceNetwork>()
    }

    /** POST /api/compute/marketplace/listings/list */
    override suspend fun listListings(
        request: ListListingsRequest?,
        onResult: (ListListingsResponse?) -> Unit
    ) {
        val methodName = "listListings"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/list")
        try {
            // Generated per call, so no two invocations send the same key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body is reported as null rather than passed to the decoder, which
            // would fail on empty input.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<ListListingsResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "$methodName failed: ${e.message}", e)
            onResult(null)
        }
    }

    /** POST /api/compute/marketplace/listings/rent */
    override suspend fun rentListing(
        request: RentListingRequest?,
        onResult: (RentListingResponse?) -> Unit
    ) {
        val methodName = "rentListing"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/rent")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<RentListingResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "$methodName failed: ${e.message}", e)
            onResult(null)
        }
    }
}
