package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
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

class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        private const val TAG = "ComputeTemplateNetwork"

        /**
         * Resolved from Koin on each call, so a definition must be registered before this is used.
         */
        fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Posts [request] as JSON to [path] of the compute API and passes the decoded
     * response to [onResult], or null on an HTTP error, an empty body or any failure.
     */
    private suspend inline fun <reified REQ, reified RESP : Any> call(
        path: String,
        request: REQ,
        label: String,
        onResult: (RESP?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            val body: RESP? = if (response.status.isSuccess()) {
                // A blank success body is treated as no result, because decoding an empty string
                // would throw and be logged as a failure.
                if (text.isBlank()) null else decoder.decodeFromString<RESP?>(text)
            } else {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                null
            }
            onResult(body)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Follows the same contract as call: a non-2xx status, a blank body or any failure yields
     * null.
     */
    override suspend fun listTemplates(
        request: ListComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/list")
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // an exception.
            onResult(decoder.decodeFromString(ListComputeTemplatesResponse.serializer().nullable, body))
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops, rather than receiving
            // null.
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeTemplateNetwork", "listTemplates failed: ${t.message}", t)
            onResult(null)
        }
    }

}
