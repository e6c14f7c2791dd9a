package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        /** Returns the shared ComputeTemplateNetwork instance. */
        fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().get<ComputeTemplateNetwork>()
    }
    /**
     * Calls onResult exactly once: with the decoded response, or with null on a non-2xx status, a
     * blank body, a decode error or any other failure.
     */
    override suspend fun retrieveTemplate(request: RetrieveComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit) {
        val name = "retrieveTemplate"
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/retrieve")
        try {
            // A new key is generated on every invocation, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(baseUrl)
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
            if (body.isBlank()) { onResult(null); return }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception.
            onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeTemplateNetwork", "$name failed: ${e.message}", e)
            onResult(null)
        }
    }
    /**
     * Same contract as retrieveTemplate: onResult runs once, with null on any failure.
     */
    override suspend fun createTemplate(request: CreateComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit) {
        val name = "createTemplate"
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/create")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(baseUrl)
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
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeTemplateNetwork", "$name failed: ${e.message}", e)
            onResult(null)
        }
    }

}
