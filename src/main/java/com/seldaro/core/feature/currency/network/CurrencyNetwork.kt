/*
 * Sends currency create, update, delete, list and find calls as JSON POSTs and returns each
 * outcome as a Result. Each Async method hands its route and a log name to postEnvelope, which
 * builds the URL from SeldaroConfig, attaches a new idempotency key, reads a size-capped body and
 * decodes it, turning every failure except cancellation into an ApiError. The decoded envelope is
 * then passed to failOnErrorEnvelope along with its status and a message that is null when blank.
 * The deprecated callback methods wrap the Async ones, and instances come from Koin through
 * shared().
 */
package com.seldaro.core.feature.currency.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.currency.event.CurrencyEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Log tag for every message here, also passed to the body reader, the envelope check and the
 * response-exception mapper.
 */
private const val TAG = "CurrencyNetwork"

/**
 * Currency create/update/delete/list/find over the [CurrencyEvent.api] REST endpoints.
 */
class CurrencyNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), ICurrencyNetwork {

    /**
     * The callback runs once, after the suspend call finishes, in the caller's coroutine; update,
     * delete, list and find repeat this shape.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(request: CreateCurrencyRequest, onResult: (CreateCurrencyResponse) -> Unit) {
        // A failure is handed over as an ERROR envelope carrying the failure's message.
        onResult(createAsync(request).getOrElse { CreateCurrencyResponse(status = "ERROR", message = it.message) })
    }

    /**
     * The message selector yields null for a null or blank message, e.g. a message of two spaces
     * becomes null.
     */
    override suspend fun createAsync(request: CreateCurrencyRequest): Result<CreateCurrencyResponse> =
        postEnvelope<CreateCurrencyRequest, CreateCurrencyResponse>(CurrencyEvent.create, "create", request).failOnErrorEnvelope(TAG, "create", { it.status }, { it.message?.takeIf { m -> m.isNotBlank() } })

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    override suspend fun update(request: UpdateCurrencyRequest, onResult: (UpdateCurrencyResponse) -> Unit) {
        // A failure is handed over as an ERROR envelope carrying the failure's message.
        onResult(updateAsync(request).getOrElse { UpdateCurrencyResponse(status = "ERROR", message = it.message) })
    }

    override suspend fun updateAsync(request: UpdateCurrencyRequest): Result<UpdateCurrencyResponse> =
        postEnvelope<UpdateCurrencyRequest, UpdateCurrencyResponse>(CurrencyEvent.update, "update", request).failOnErrorEnvelope(TAG, "update", { it.status }, { it.message?.takeIf { m -> m.isNotBlank() } })

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(request: DeleteCurrencyRequest, onResult: (DeleteCurrencyResponse) -> Unit) {
        // A failure is handed over as an ERROR envelope carrying the failure's message.
        onResult(deleteAsync(request).getOrElse { DeleteCurrencyResponse(status = "ERROR", message = it.message) })
    }

    override suspend fun deleteAsync(request: DeleteCurrencyRequest): Result<DeleteCurrencyResponse> =
        postEnvelope<DeleteCurrencyRequest, DeleteCurrencyResponse>(CurrencyEvent.delete, "delete", request).failOnErrorEnvelope(TAG, "delete", { it.status }, { it.message?.takeIf { m -> m.isNotBlank() } })

    /**
     * Unlike the others, this envelope's message is filled with orEmpty, so a failure with no
     * message gives empty text rather than null.
     */
    @Deprecated("Use listAsync", ReplaceWith("listAsync(request)"))
    override suspend fun list(request: FetchAllCurrencyRequest, onResult: (FetchAllCurrencyResponse) -> Unit) {
        // A failure is handed over as an ERROR envelope carrying the failure's message.
        onResult(listAsync(request).getOrElse { FetchAllCurrencyResponse(status = "ERROR", message = it.message.orEmpty()) })
    }

    /**
     * No safe-call here because the list envelope's message is read as non-null, so only blank
     * text is turned into null.
     */
    override suspend fun listAsync(request: FetchAllCurrencyRequest): Result<FetchAllCurrencyResponse> =
        postEnvelope<FetchAllCurrencyRequest, FetchAllCurrencyResponse>(CurrencyEvent.list, "list", request).failOnErrorEnvelope(TAG, "list", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })

    @Deprecated("Use findAsync", ReplaceWith("findAsync(request)"))
    override suspend fun find(request: FindCurrencyRequest, onResult: (FindCurrencyResponse) -> Unit) {
        // A failure is handed over as an ERROR envelope carrying the failure's message.
        onResult(findAsync(request).getOrElse { FindCurrencyResponse(status = "ERROR", message = it.message) })
    }

    override suspend fun findAsync(request: FindCurrencyRequest): Result<FindCurrencyResponse> =
        postEnvelope<FindCurrencyRequest, FindCurrencyResponse>(CurrencyEvent.find, "find", request).failOnErrorEnvelope(TAG, "find", { it.status }, { it.message?.takeIf { m -> m.isNotBlank() } })

    /**
     * POSTs [body] as JSON to [CurrencyEvent.api] + [route] and decodes the 2xx body as [E];
     * every failure except cancellation is mapped to an [ApiError].
     */
    private suspend inline fun <reified B, reified E> postEnvelope(
        route: String,
        method: String,
        body: B,
    ): Result<E> {
        // A fresh key is made for each call, so calling again after a failure sends a new key
        // rather than the previous one.
        val idempotencyKey = IdempotencyKey.fresh()
        // Reads the inherited decoder once into a local, which the decode step inside the fold
        // lambda then uses.
        val decoder = decoder
        return try {
            // The URL is the shared config's endpoint for the currency API plus the given route,
            // such as the create or list route from CurrencyEvent.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(CurrencyEvent.api, route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // The status code is taken up front so that every branch, including the empty-body and
            // decode-error ones, can report it.
            val code = response.status.value
            // The body is read through a size cap; if that read fails, its failure is returned
            // unchanged rather than mapped here.
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        // A non-2xx status is checked first, so an error body goes to
                        // apiErrorForErrorBody even when it is blank or not a valid envelope.
                        SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, text))
                    } else if (text.isBlank()) {
                        // A 2xx with a blank body, e.g. a 204, becomes ApiError.Server with code
                        // empty_response and that status.
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                    } else {
                        try {
                            // Decoding uses the reified envelope type E, which is why postEnvelope
                            // has to be inline.
                            val decoded = decoder.decodeFromString<E>(text)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that the coroutine stops instead of the
                            // cancellation becoming a decode_error Result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            // A 2xx whose text is not a valid E maps to decode_error and keeps the
                            // status code.
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // This clause comes first so that the Throwable catch-all below never swallows
            // coroutine cancellation.
            throw e
        } catch (e: ResponseException) {
            // A ResponseException thrown by the client is mapped by the shared helper, which is
            // given the tag and method.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            // Timeouts are kept apart from other network errors and get a fallback message when
            // the exception has none.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            // The catch-all for any other throwable, Errors included, uses the same network_error
            // code as I/O failures but a different fallback message.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * shared() resolves through the global Koin container, so Koin must be started with a
     * CurrencyNetwork definition before the call, or get() throws.
     */
    companion object {
        /** Returns the DI-owned shared `CurrencyNetwork`. */
        fun shared(): CurrencyNetwork = KoinPlatform.getKoin().get()
    }
}
