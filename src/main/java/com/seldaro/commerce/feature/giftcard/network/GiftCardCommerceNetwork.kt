/*
 * Sends gift-card operations (create, retrieve, retrieve all, redeem, check balance) as JSON
 * requests to REST paths under "/api/giftcard" and turns each reply into a Result. Each operation
 * has a suspend Async method that passes its path and operation name to requestToServerApi. It
 * also has a callback form that launches that Async method in the class's own scope and hands
 * onResult the decoded value or null. The helper reads the body once, sorts replies into HTTP
 * error, blank body, undecodable body or success, and maps thrown exceptions to ApiError types.
 * Instances are obtained from Koin through shared().
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.GiftCardListResponse
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
import com.seldaro.core.feature.giftcard.network.GiftCardTransactionResponse
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
import com.seldaro.core.feature.giftcard.network.RetrieveAllGiftCardsRequest
import com.seldaro.core.feature.giftcard.network.RetrieveGiftCardRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class GiftCardCommerceNetwork : IGiftCardCommerceNetwork {
    /**
     * Shared decoder used by requestToServerApi; every response type T is decoded with this
     * configuration.
     */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed callback coroutine from cancelling the others, callbacks run
     * on Dispatchers.Default, and anything thrown inside a launch, including from onResult, goes
     * to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * One capped body read, three-way classification (HTTP error, blank body,
     * undecodable body) and a decode guard. Transport failures are mapped to
     * [ApiError.Timeout] or [ApiError.Network] by exception type, never by message.
     */
    private suspend inline fun <reified T : Any, reified R> requestToServerApi(
        request: R,
        method: HttpMethod = HttpMethod.Post,
        path: String,
        operation: String
    ): Result<T> {
        // Idempotency key minted once per logical call.
        val key = IdempotencyKey.fresh()
        // The key is created before this try, so one call of the helper sends exactly one key.
        return try {
            val client = seldaroClient
            // The per-operation path is appended to the gift-card base, for example "/redeem" for
            // redeemAsync.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/giftcard", path)
            val statement = client.prepareRequest(url) {
                this.method = method
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
                this.method = method
            }

            // The status code is read first so every failure below can carry it.
            statement.execute().let { response ->
                val httpCode = response.status.value
                // If the capped read fails, its failure becomes the value of let and skips
                // classification entirely.
                val rawBody = readCappedResponseBody(response, TAG, operation).getOrElse { return@let Result.failure(it) }
                // Non-2xx bodies are still read, so apiErrorForErrorBody can build the error from
                // them; a 404 becomes apiErrorForErrorBody(404, rawBody).
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                    Result.failure(apiErrorForErrorBody(httpCode, rawBody))
                } else if (rawBody.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = httpCode
                        )
                    )
                } else {
                    // T is reified, so each Async method decodes into its own concrete response
                    // type.
                    try {
                        val decoded = json.decodeFromString<T>(rawBody)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so cancelling the caller's coroutine is not reported as a
                        // decode_error.
                        throw e
                    } catch (e: Exception) {
                        // Any other decode exception, such as a missing required field, becomes
                        // "decode_error" with the original 2xx status.
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = httpCode
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than become a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException from response validation; the shared mapper turns it
            // into an ApiError.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException; Ktor's timeout exception is an IOException, so swapping
            // the clauses would report timeouts as network_error.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            // Anything not matched above is still returned as a Network failure instead of
            // escaping to the caller.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    companion object {
        /**
         * Used as the log tag and passed to the shared read and error helpers.
         */
        private const val TAG = "GiftCardCommerceNetwork"

        /**
         * Resolves the instance from the global Koin container, so a definition for this class
         * must be registered first.
         */
        fun shared(): GiftCardCommerceNetwork = KoinPlatform.getKoin().get()
    }

    override fun create(
        request: CreateGiftCardRequest,
        onResult: (GiftCardResponse?) -> Unit
    ) {
        // onResult runs on Dispatchers.Default and receives null when the request fails, so callers
        // needing errors should use createAsync.
        scope.launch {
            onResult(createAsync(request).getOrNull())
        }
    }

    /**
     * Errors stay in the Result here, unlike the callback form.
     */
    suspend fun createAsync(request: CreateGiftCardRequest): Result<GiftCardResponse> =
        requestToServerApi<GiftCardResponse, CreateGiftCardRequest>(request, path = "/create", operation = "create")

    override fun retrieve(
        request: RetrieveGiftCardRequest,
        onResult: (GiftCardResponse?) -> Unit
    ) {
        scope.launch {
            // Same callback pattern as create: null on any failure, called on Dispatchers.Default.
            onResult(retrieveAsync(request).getOrNull())
        }
    }

    suspend fun retrieveAsync(request: RetrieveGiftCardRequest): Result<GiftCardResponse> =
        requestToServerApi<GiftCardResponse, RetrieveGiftCardRequest>(request, path = "/retrieve", operation = "retrieve")

    override fun retrieveAll(
        request: RetrieveAllGiftCardsRequest,
        onResult: (GiftCardListResponse?) -> Unit
    ) {
        scope.launch {
            onResult(retrieveAllAsync(request).getOrNull())
        }
    }

    /**
     * Posts to "/retrieve_all" and decodes into a list response instead of a single card.
     */
    suspend fun retrieveAllAsync(request: RetrieveAllGiftCardsRequest): Result<GiftCardListResponse> =
        requestToServerApi<GiftCardListResponse, RetrieveAllGiftCardsRequest>(request, path = "/retrieve_all", operation = "retrieveAll")

    override fun redeem(
        request: RedeemGiftCardRequest,
        onResult: (GiftCardTransactionResponse?) -> Unit
    ) {
        scope.launch {
            onResult(redeemAsync(request).getOrNull())
        }
    }

    /**
     * Each call mints a new idempotency key, so calling redeemAsync again after a failure sends a
     * separate request with a different key.
     */
    suspend fun redeemAsync(request: RedeemGiftCardRequest): Result<GiftCardTransactionResponse> =
        requestToServerApi<GiftCardTransactionResponse, RedeemGiftCardRequest>(request, path = "/redeem", operation = "redeem")

    override fun checkBalance(
        request: CheckBalanceRequest,
        onResult: (GiftCardResponse?) -> Unit
    ) {
        scope.launch {
            onResult(checkBalanceAsync(request).getOrNull())
        }
    }

    /**
     * Decodes into GiftCardResponse, the same type that create and retrieve return.
     */
    suspend fun checkBalanceAsync(request: CheckBalanceRequest): Result<GiftCardResponse> =
        requestToServerApi<GiftCardResponse, CheckBalanceRequest>(request, path = "/check_balance", operation = "checkBalance")
}
