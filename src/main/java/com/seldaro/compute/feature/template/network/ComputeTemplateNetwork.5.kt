package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * REST implementation for the compute template marketplace. Requests go
 * through the BFF (`/api/compute/...`).
 */
public class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    /**
     * Reports null through onResult for a non-2xx status, a blank body, a decode failure or a
     * thrown error, so callers cannot tell these cases apart. Cancellation is the exception:
     * onResult is not called.
     */
    override suspend fun listMarketplaceTemplates(
        request: ListMarketplaceComputeTemplatesRequest?,
        onResult: (ListComputeTemplatesResponse?) -> Unit,
    ) {
        val methodId = "listMarketplaceTemplates"
        val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/list")
        try {
            // A key is created inside each call rather than taken from the caller, so calling this
            // method again does not reuse an earlier key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank success body yields null rather than a decode exception.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<ListComputeTemplatesResponse?>(body))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates; the Throwable catch would otherwise
            // swallow it and report a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$methodId failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same failure contract as listMarketplaceTemplates: null for every failure, no callback on
     * cancellation.
     */
    override suspend fun installTemplate(
        request: InstallComputeTemplateRequest?,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit,
    ) {
        val methodId = "installTemplate"
        val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/install")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<RetrieveComputeTemplateResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$methodId failed: ${e.message}", e)
            onResult(null)
        }
    }

    public companion object {
        /**
         * Looked up from Koin on every call, so it throws if no ComputeTemplateNetwork is
         * registered.
         */
        public fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().get<ComputeTemplateNetwork>()
    }
}
