package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.serialization.serializer

// Client for the gathering roles API: the shared instance lookup, the
// request builder for posting to the gathering roles API, and the call that
// decodes the enveloped response into a Result.
class GatheringRoleNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork() {

    private fun route(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/roles", path)
// Every gatherings/roles mutation is a POST and therefore carries an
// idempotency key. A step-up-sensitive mutation may attach an opaque
// `X-Step-Up-Token`.

    private suspend fun post(path: String, body: Any?, stepUpToken: String? = null): HttpResponse {
        return client.request(route(path)) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            // Each post call takes a new key from IdempotencyKey.fresh().
            header("Idempotency-Key", IdempotencyKey.fresh())
            stepUp(stepUpToken)
            setBody(body)
        }
    }

    private fun HttpRequestBuilder.stepUp(token: String?) {
        // A null or blank token sends no step-up header at all.
        if (!token.isNullOrBlank()) {
            header("X-Step-Up-Token", token)
        }
    }

    /**
     * Inline and reified so serializer<T>() can resolve the payload type for the envelope.
     */
    private suspend inline fun <reified T> call(method: String, path: String, body: Any?, stepUpToken: String? = null): Result<T> {
        val result: Result<GatheringRoleEnvelope<T>> = try {
            val response = post(path, body, stepUpToken)
            val status = response.status.value
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { text ->
                    when {
                        // Status is checked before the blank test, so a non-2xx reply with an
                        // empty body still goes through apiErrorForErrorBody.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$method: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, text))
                        }
                        // A 2xx with a blank body fails as "empty_response" instead of being
                        // handed to the decoder.
                        text.isBlank() -> {
                            SeldaroLogger.e(TAG, "$method: blank response body")
                            Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = status))
                        }
                        else -> try {
                            val envelope = decoder.decodeFromString(
                                GatheringRoleEnvelope.serializer(decoder.serializersModule.serializer<T>()),
                                text,
                            )
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(envelope)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status = status))
                        }
                    }
                },
                // A failed body read is passed through unchanged
                onFailure = { Result.failure(it) },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            Result.failure(error.apiErrorForResponseException(TAG, method))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network I/O error", cause = error))
        } catch (error: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network request failed", cause = error))
        }
        // Transport and decode failures arrive here already failed; a decoded envelope is then
        // split on its success flag into data or error.
        return result.unwrapEnvelope(TAG, method, { it.success }, { it.data }, { it.error })
    }

    companion object {
        private const val TAG = "GatheringRoleNetwork"
        /**
         * Resolved from Koin on every call.
         */
        fun shared(): GatheringRoleNetwork = SeldaroKoin.getKoin().get()
    }
}
