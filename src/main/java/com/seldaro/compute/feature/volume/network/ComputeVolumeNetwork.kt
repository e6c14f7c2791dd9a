/*
 * Sends compute volume requests as JSON POSTs, each with a fresh idempotency key, and returns the
 * decoded reply either through a callback or as a Result. The callback methods go through call,
 * which turns every failure into a null passed to onResult. The Async methods go through
 * executeDecodablePost, which maps each kind of failure to an ApiError. Both paths build the URL
 * from "/api/compute" plus a per-operation path and decode with the decoder property. Both rethrow
 * CancellationException, so coroutine cancellation is never reported as a failed call.
 */
package com.seldaro.compute.feature.volume.network

import com.seldaro.compute.feature.volume.model.CreateVolumeRequest
import com.seldaro.compute.feature.volume.model.ListVolumesRequest
import com.seldaro.compute.feature.volume.model.ListVolumesResponse
import com.seldaro.compute.feature.volume.model.VolumeActionRequest
import com.seldaro.compute.feature.volume.model.VolumeResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString

/**
 * Compute volume APIs, offered both as callback-style methods (onResult)
 * and as Result-returning async variants.
 */
class ComputeVolumeNetwork : BaseNetwork(), IComputeVolumeNetwork {

    companion object {
        private const val TAG = "ComputeVolumeNetwork"

        /**
         * Resolves the instance from the SeldaroKoin container instead of constructing one, so
         * callers get whatever that container has registered.
         */
        fun shared(): ComputeVolumeNetwork {
            return SeldaroKoin.get<ComputeVolumeNetwork>()
        }
    }

    /**
     * Because call is inline with reified types, the serializer for RESP is resolved at each call
     * site. onResult receives null for a non-2xx status, a blank body or any thrown error, and
     * otherwise receives the decoded value.
     */
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        onResult: (RESP?) -> Unit
    ) {
        val fullUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        // decoded lives outside the try so the success callback at the end runs after the try. An
        // exception thrown by that callback is therefore not caught and turned into a second, null
        // callback.
        var decoded: RESP? = null
        try {
            // 1. Fresh idempotency key for this request
            val idempotencyKey = IdempotencyKey.fresh()

            // 2. POST the request using the API client
            val response = seldaroClient.post {
                url(fullUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // 3. Extract full body as text for decoding
            val body = response.bodyAsText()

            // 4. Only 2xx responses are decoded
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            if (body.isBlank()) {
                onResult(null)
                return
            }

            // 5. Decode and hand the result to the callback
            val decoder = this.decoder
            // Decoding into a nullable RESP means a body that is literally JSON null yields a null
            // result rather than an error.
            decoded = decoder.decodeFromString<RESP?>(body)

        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of reporting null to the
            // callback.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Each outcome becomes a typed failure. For example, a 404 becomes apiErrorForErrorBody(404,
     * text), a 200 with an empty body becomes Server("empty_response", 200), and a 200 whose JSON
     * does not fit T becomes Server("decode_error", 200). Transport exceptions are mapped by their
     * type.
     */
    private suspend inline fun <reified B, T> executeDecodablePost(
        path: String,
        body: B,
        responseSerializer: KSerializer<T>,
        tag: String,
        label: String
    ): Result<T> {
        // The key is generated once per invocation, so each call to an Async method sends a new
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value

            // Body is read with a size cap; a failed read is passed on as is
            val text = readCappedResponseBody(response, tag, label).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$label: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$label: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            // This inner try keeps decode failures apart from transport failures, so a malformed
            // 2xx body is reported as a Server error carrying the status rather than as a Network
            // error.
            return try {
                val decoded = json.decodeFromString(responseSerializer, text)
                SeldaroLogger.d(tag, "$label: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$label: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Conversion of a ResponseException thrown by the client is left to
            // apiErrorForResponseException, which receives the same tag and label used for
            // logging.
            return Result.failure(apiErrorForResponseException(e, tag, label))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one, because Ktor's request-timeout
            // exception is an IOException subtype on the JVM. Otherwise timeouts would be reported
            // as network errors.
            SeldaroLogger.e(tag, "$label timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$label I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The catch-all also turns JVM Errors into a Network failure instead of letting them
            // propagate.
            SeldaroLogger.e(tag, "$label failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Each callback method only fixes the endpoint path and log label. It shares the path with its
     * Async counterpart, so the two styles hit the same endpoint.
     */
    override suspend fun listVolumes(
        request: ListVolumesRequest,
        onResult: (ListVolumesResponse?) -> Unit
    ) {
        call(
            path = "/volumes/list",
            request = request,
            label = "listVolumes",
            onResult = onResult
        )
    }

    override suspend fun createVolume(
        request: CreateVolumeRequest,
        onResult: (VolumeResponse?) -> Unit
    ) {
        call(
            path = "/volumes/create",
            request = request,
            label = "createVolume",
            onResult = onResult
        )
    }

    override suspend fun deleteVolume(
        request: VolumeActionRequest,
        onResult: (VolumeResponse?) -> Unit
    ) {
        call(
            path = "/volumes/delete",
            request = request,
            label = "deleteVolume",
            onResult = onResult
        )
    }
    /**
     * The Async variants pass serializers explicitly because T in executeDecodablePost is not
     * reified. Only the request body type B is inferred at the call site.
     */
    suspend fun listVolumesAsync(request: ListVolumesRequest): Result<ListVolumesResponse> =
        executeDecodablePost(
            path = "/volumes/list",
            body = request,
            responseSerializer = ListVolumesResponse.serializer(),
            tag = TAG,
            label = "listVolumes"
        )

    suspend fun createVolumeAsync(request: CreateVolumeRequest): Result<VolumeResponse> =
        executeDecodablePost(
            path = "/volumes/create",
            body = request,
            responseSerializer = VolumeResponse.serializer(),
            tag = TAG,
            label = "createVolume"
        )

    suspend fun deleteVolumeAsync(request: VolumeActionRequest): Result<VolumeResponse> =
        executeDecodablePost(
            path = "/volumes/delete",
            body = request,
            responseSerializer = VolumeResponse.serializer(),
            tag = TAG,
            label = "deleteVolume"
        )

}
