package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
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
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    companion object {
        /**
         * Resolved from the global Koin container, so it must be registered before first use.
         */
        fun shared(): ComputeMarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * A null result stands for any non-2xx status, blank or JSON null body, or thrown error, so
     * callers cannot tell these apart. On cancellation onResult is not called.
     */
    override suspend fun listHosts(
        request: ListHostsRequest,
        onResult: (ListHostsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/marketplace/hosts/list",
        )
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
            // Decoding blank text would throw, so an empty success body is reported as null here.
            if (body.isBlank()) { onResult(null); return }
            // The nullable serializer turns a literal JSON null body into null instead of an
            // error.
            onResult(decoder.decodeFromString(ListHostsResponse.serializer().nullable, body))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "listHosts failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same result contract as listHosts.
     */
    override suspend fun createListing(
        request: CreateListingRequest,
        onResult: (CreateListingResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/marketplace/listings/create",
        )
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
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString(CreateListingResponse.serializer().nullable, body))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "createListing failed: ${t.message}", t)
            onResult(null)
        }
    }
}
