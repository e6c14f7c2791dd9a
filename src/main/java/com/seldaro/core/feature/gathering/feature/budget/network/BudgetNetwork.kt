/*
 * Calls the gathering budget and budget-item REST endpoints and turns each reply into a Result
 * whose failures carry an ApiError. Each of the seven public async methods resolves its endpoint
 * through SeldaroConfig and POSTs a JSON body with a fresh Idempotency-Key header. It reads the
 * reply through readCappedResponseBody and checks, in this order, for a read failure, a non-2xx
 * status, a blank body and a body that fails to decode. It then passes the result through
 * failOnErrorEnvelope, which reads the decoded envelope's status and message. The deprecated
 * callback methods launch these async methods on the class's own supervisor scope and reduce the
 * Result to a nullable value or a Boolean. Coroutine cancellation is always rethrown instead of
 * being mapped to an ApiError.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.gathering.network.RetrieveByGatheringIdRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest

// Budget API client. The deprecated callback wrappers below forward to the
// async budget calls on a supervised background scope.
class BudgetNetwork(
    private val client: HttpClient = seldaroClient
) {

    companion object {
        /**
         * The scope's exception handler, getSummaryAsync and postEnvelope log under this tag; most
         * other methods pass the same text as a literal or a local value.
         */
        private const val TAG = "BudgetNetwork"

        // Resolves the instance registered in the Koin root scope.
        fun shared(): BudgetNetwork = KoinPlatform.getKoin().get()

        /**
         * Holds the same text as TAG; only getItemsByGatheringAsync logs under this name, so
         * filtering logs by that string still catches every method.
         */
        private const val LOG_TAG: String = "BudgetNetwork"
    }

    /**
     * Every decode in this class goes through this one instance, so its configuration decides
     * whether a given 2xx body decodes or becomes a decode_error failure.
     */
    private val json: Json = AppJson.json

    // A failing call must not cancel the other requests launched on this scope.
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t ->
            SeldaroLogger.e(TAG, "Result callback failed: ${t.message}", t)
        }
    )

    /**
     * Returns at once, before the request is even sent. Each call starts its own coroutine on
     * scope, and nothing in this class cancels that scope, so a caller that goes away still
     * receives its onResult call later.
     */
    @Deprecated("Collapses every failure to null; use setBudgetAsync, which returns a typed ApiError")
    fun setBudget(request: SetBudgetRequest, onResult: (BudgetResponse?) -> Unit) {
        // onResult runs on a Dispatchers.Default thread, not the caller's, so UI callers must
        // switch threads themselves. An exception thrown inside onResult goes to the scope's
        // handler, which logs it.
        scope.launch { onResult(setBudgetAsync(request).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use getSummaryAsync, which returns a typed ApiError")
    fun getSummary(gatheringId: String, onResult: (BudgetResponse?) -> Unit) {
        // A rejected envelope, an HTTP error and a timeout all reach onResult as the same null,
        // because getOrNull drops the ApiError.
        scope.launch { onResult(getSummaryAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use createItemAsync, which returns a typed ApiError")
    fun createItem(request: CreateBudgetItemRequest, onResult: (BudgetItemResponse?) -> Unit) {
        // The key is minted inside createItemAsync, so calling this twice for one user action
        // sends two different Idempotency-Key values.
        scope.launch { onResult(createItemAsync(request).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use updateItemAsync, which returns a typed ApiError")
    fun updateItem(request: UpdateBudgetItemRequest, onResult: (BudgetItemResponse?) -> Unit) {
        // The server's updated item reaches onResult only when every check in updateItemAsync
        // passes, including the envelope status check.
        scope.launch { onResult(updateItemAsync(request).getOrNull()) }
    }

    @Deprecated("Collapses every failure to false; use deleteItemAsync, which returns a typed ApiError")
    fun deleteItem(itemId: String, onResult: (Boolean) -> Unit) {
        // The decoded BudgetItemResponse is dropped here. True means the request passed every
        // check, including failOnErrorEnvelope; false covers every kind of failure.
        scope.launch { onResult(deleteItemAsync(itemId).isSuccess) }
    }

    @Deprecated("Collapses every failure to null; use getItemsByGatheringAsync, which returns a typed ApiError")
    fun getItemsByGathering(
        gatheringId: String,
        onResult: (BudgetItemListResponse?) -> Unit
    ) {
        // The list reaches onResult only if the HTTP status, body and envelope checks all pass;
        // there is no partial result.
        scope.launch { onResult(getItemsByGatheringAsync(gatheringId).getOrNull()) }
    }

    @Deprecated("Collapses every failure to null; use markPaidAsync, which returns a typed ApiError")
    fun markPaid(request: MarkPaidRequest, onResult: (BudgetItemResponse?) -> Unit) {
        // Like the other wrappers, onResult runs on a Dispatchers.Default thread, and an exception
        // it throws goes to the scope's logging handler.
        scope.launch { onResult(markPaidAsync(request).getOrNull()) }
    }


    /**
     * Builds the whole outcome as one try expression and applies failOnErrorEnvelope only
     * afterwards. That way the envelope check covers a decoded body, and the catch branches never
     * see envelope errors.
     */
    suspend fun setBudgetAsync(request: SetBudgetRequest): Result<BudgetResponse> {
        val tag = "BudgetNetwork"
        val op = "setBudget"
        // Minted once, before the try, so it stays fixed for this invocation; calling
        // setBudgetAsync again produces a different key.
        val key = IdempotencyKey.fresh()
        val result: Result<BudgetResponse> = try {
            // Resolving the endpoint inside the try means a failure in SeldaroConfig lands in the
            // final Throwable branch and is reported as network_error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/gathering/budget",
                "/set"
            )
            // If the client is set up to throw on non-2xx replies, a ResponseException leaves here
            // and is mapped by apiErrorForResponseException instead of by the status check below.
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The numeric code is kept separately because every ApiError.Server built below
            // records it as its HTTP code.
            val status = response.status.value
            // readCappedResponseBody returns a Result<String>; its failure is passed on unchanged
            // rather than being wrapped in another ApiError.
            val body = response.readCappedResponseBody(tag, op)
            val bodyError = body.exceptionOrNull()
            // raw is only read when bodyError is null, so its default never reaches a check or a
            // decode.
            val raw = body.getOrDefault("")

            // The order of checks matters. A 500 with a blank body goes to
            // apiErrorForErrorBody(500, raw) and never becomes empty_response, because the blank
            // check is only reached for 2xx replies.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                Result.failure(apiErrorForErrorBody(status, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status
                    )
                )
            } else {
                try {
                    // Only this decode can turn a 2xx into a decode_error; the status and blank
                    // checks have already run above.
                    val decoded = json.decodeFromString<BudgetResponse>(raw)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // The inner catch needs its own rethrow because the Exception branch after it
                    // would otherwise turn cancellation into a decode_error.
                    throw e
                } catch (e: Exception) {
                    // A 2xx whose body can't be decoded is reported as a server error.
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Must remain the first branch. Otherwise the final Throwable branch would turn
            // cancellation into a network_error result, and the coroutine would go on as if it had
            // not been cancelled.
            throw e
        } catch (e: ResponseException) {
            // The shared helper chooses the ApiError and does any logging, so this branch itself
            // logs nothing.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException branch because Ktor's request timeout exception is
            // an IOException subtype; with the order swapped, timeouts would come out as
            // network_error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Socket, DNS or connection failure.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Last resort: any other failure is reported as a network error.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
        // The message lambda maps a blank envelope message to null; for example, a message of "  "
        // gives null, so failOnErrorEnvelope gets no text rather than whitespace.
        return result.failOnErrorEnvelope(
            tag,
            "setBudget",
            { it.status },
            { it.message.takeIf { m -> m.isNotBlank() } },
        )
    }


    /** Fetch the budget summary for [gatheringId]. */
    suspend fun getSummaryAsync(gatheringId: String): Result<BudgetResponse> {
        val op = "getSummary"
        // The summary is fetched by a POST whose JSON body carries the gathering id, and this read
        // also carries a fresh Idempotency-Key.
        val body = RetrieveByGatheringIdRequest(gatheringId = gatheringId)
        val idempotencyKey = IdempotencyKey.fresh()
        // The early return@run exits only this lambda, not the function. Its failure therefore
        // still flows into failOnErrorEnvelope below; a plain return would skip that call.
        return run<Result<BudgetResponse>> {
                try {
                    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/gathering/budget",
                        "/summary"
                    )
                    // The same request shape as setBudgetAsync, built through the builder form,
                    // with the URL set inside the block.
                    val response = client.post {
                        method = HttpMethod.Post
                        url(endpoint)
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(body)
                    }
                    val status = response.status.value
                    // getOrElse hands a read failure straight out of the run block, so no status
                    // check or decode happens on a body that could not be read.
                    val raw = readCappedResponseBody(response, TAG, op).getOrElse {
                        return@run Result.failure(it)
                    }

                    // Guard clauses keep the same order as setBudgetAsync: read error, then
                    // status, then blank body, then decode.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                        return@run Result.failure(apiErrorForErrorBody(status, raw))
                    }

                    if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$op: blank response body")
                        // The named arguments make this ApiError.Server the same as the positional
                        // form used elsewhere: code, message, then HTTP code.
                        return@run Result.failure(
                            ApiError.Server(httpCode = status, code = "empty_response", message = "Server returned empty response")
                        )
                    }

                    try {
                        val decoded = json.decodeFromString<BudgetResponse>(raw)
                        SeldaroLogger.d(TAG, "$op: success")
                        Result.success(decoded)
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (decodeErr: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                        Result.failure(
                            ApiError.Server(httpCode = status, code = "decode_error", message = "Response could not be decoded: ${decodeErr.message}")
                        )
                    }
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: ResponseException) {
                    // Here apiErrorForResponseException is called with the exception as its first
                    // argument, while setBudgetAsync uses the extension form; both pass tag and
                    // operation the same way.
                    Result.failure(apiErrorForResponseException(e, TAG, op))
                } catch (e: HttpRequestTimeoutException) {
                    SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
                    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
                } catch (e: IOException) {
                    SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
                } catch (t: Throwable) {
                    SeldaroLogger.e(TAG, "$op failed: ${t.message}", t)
                    Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
                }
            }.failOnErrorEnvelope(
            tag = TAG,
            method = op,
            status = { it.status },
            message = { it.message.ifBlank { null } },
        )
    }


    /**
     * Sends a create request for a budget item and maps the response, or any failure,
     * into a [Result].
     */
    public suspend fun createItemAsync(
        request: CreateBudgetItemRequest,
    ): Result<BudgetItemResponse> {
        // The key is minted outside run, so every path through the block, including the early
        // returns, refers to the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        // The try sits inside run, so return@run inside the try leaves the block with that failure
        // as its value, and the catch branches cover only exceptions.
        val result: Result<BudgetItemResponse> = run {
            try {
                val endpoint = SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/gathering/budget-item", "/create")

                val resp = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = resp.status.value
                // The tag and operation are written as literals here, so changing the log label
                // means editing each literal in this method.
                val body = readCappedResponseBody(resp, "BudgetNetwork", "createItem")
                    .getOrElse { return@run Result.failure(it) }

                // A non-2xx reply with a readable body is turned into an ApiError from its status
                // and body text, such as 404 with the server's error JSON.
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("BudgetNetwork", "createItem: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e("BudgetNetwork", "createItem: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    // A 2xx reply that decodes is still checked afterwards by failOnErrorEnvelope,
                    // so a decoded item can come back as a failure.
                    val decoded = json.decodeFromString<BudgetItemResponse>(body)
                    SeldaroLogger.d("BudgetNetwork", "createItem: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("BudgetNetwork", "createItem: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown before the broader branches for the same reason as in setBudgetAsync;
                // the Throwable branch would otherwise absorb it.
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, "BudgetNetwork", "createItem"))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e("BudgetNetwork", "createItem timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e("BudgetNetwork", "createItem I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e("BudgetNetwork", "createItem failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        // The arguments are passed by position, in the order tag, method name, status reader,
        // message reader.
        return result.failOnErrorEnvelope(
            "BudgetNetwork",
            "createItem",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }


    /**
     * Updates an existing budget item. `POST /api/gathering/budget-item/update`.
     * `Idempotency-Key` is freshly generated per call.
     *
     * Returns the decoded [BudgetItemResponse], or a failure carrying an [ApiError]
     * for HTTP errors, blank or undecodable bodies, timeouts and network errors.
     */
    suspend fun updateItemAsync(
        request: UpdateBudgetItemRequest,
    ): Result<BudgetItemResponse> {
        val tag = "BudgetNetwork"
        val operation = "updateItem"
        val idempotencyKey = IdempotencyKey.fresh()
        // Here the try wraps run. return@run leaves only the run block, and its value becomes the
        // try's value, while exceptions thrown inside run still reach the catch branches below.
        val outcome: Result<BudgetItemResponse> = try {
            run {
                val endpoint = SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/gathering/budget-item", "/update")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // A failed read leaves the run block at once with the read's own exception as the
                // failure.
                val body = readCappedResponseBody(response, tag, operation)
                    .getOrElse { return@run Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // Reached only for 2xx replies; a blank error reply has already been handled by
                // the status check.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    val decoded = json.decodeFromString<BudgetItemResponse>(body)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: " + e.message, status)
                    )
                }
            }
        } catch (e: CancellationException) {
            // As in the other methods, cancellation skips both the ApiError mapping and the
            // envelope check.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx body may still carry an error envelope; map it to a failure.
        return outcome.failOnErrorEnvelope(
            "BudgetNetwork",
            "updateItem",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }

    /**
     * Budget-item-scoped API client. Endpoints target `/api/gathering/budget-item[...]`.
     * The envelope `failOnErrorEnvelope` guard is applied on each returned [Result], so a 2xx
     * carrying a non-zero envelope `status` is surfaced as a typed failure.
     */

    /**
     * Deletes the budget item with [itemId] by POSTing to `/api/gathering/budget-item/delete`.
     * A 2xx carrying a non-zero envelope `status` fails the [Result] via [failOnErrorEnvelope].
     */
    public suspend fun deleteItemAsync(
        itemId: String,
    ): Result<BudgetItemResponse> {
        // The delete result decodes to the same BudgetItemResponse type as create and update, and
        // its status and message feed the envelope check.
        val tag = "BudgetNetwork"
        val op = "deleteItem"
        val path = "/api/gathering/budget-item"
        // The item id is the only field sent, passed by position into DeleteByIdRequest.
        val request = DeleteByIdRequest(itemId)
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<BudgetItemResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "/delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val readError = bodyResult.exceptionOrNull()
            // This if/else keeps the read error, the status check, the blank check and the decode
            // in the same order as the other methods, without an early return.
            if (readError != null) {
                Result.failure(readError)
            } else {
                // getOrThrow cannot throw here, because readError was checked to be null just
                // above.
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        // The serializer is passed explicitly; this is the same decode as the
                        // reified decodeFromString<BudgetItemResponse> used elsewhere.
                        val decoded = json.decodeFromString(BudgetItemResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: " + e.message,
                                status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown here as well, ahead of the ResponseException, timeout, I/O
            // and Throwable branches.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A delete with a 2xx reply but an error status in the envelope is reported as a failure
        // here, so deleteItem's Boolean is then false.
        return result.failOnErrorEnvelope(
            "BudgetNetwork",
            "deleteItem",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }


    /**
     * Budget items for [gatheringId].
     */
    suspend fun getItemsByGatheringAsync(gatheringId: String): Result<BudgetItemListResponse> {
        // The label is used both in log lines and as the method name given to
        // readCappedResponseBody and failOnErrorEnvelope.
        val label = "getItemsByGathering"
        return run {
            // Building the request and minting the key are inside the try, so an exception in
            // either one is turned into an ApiError rather than thrown to the caller.
            try {
                val request = RetrieveByGatheringIdRequest(gatheringId = gatheringId)
                val idempotencyKey = IdempotencyKey.fresh()
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/gathering/budget-item",
                    "/gathering",
                )
                // No method is set in the builder; client.post already makes this a POST.
                val response = client.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val statusCode = response.status.value
                // The named arguments here match the positional tag and method arguments in the
                // other methods.
                val rawBody = response.readCappedResponseBody(
                    tag = LOG_TAG,
                    method = label,
                ).getOrElse { return@run Result.failure(it) }
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(LOG_TAG, "$label: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                    }
                    rawBody.isBlank() -> {
                        SeldaroLogger.e(LOG_TAG, "$label: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = statusCode,
                            )
                        )
                    }
                    else -> try {
                        // A body holding an empty list still decodes to a success; only a blank
                        // body counts as empty_response.
                        val decoded = json.decodeFromString(BudgetItemListResponse.serializer(), rawBody)
                        SeldaroLogger.d(LOG_TAG, "$label: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOG_TAG, "$label: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = statusCode,
                            )
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown first, so cancelling the caller's coroutine ends this call instead of
                // producing a network_error.
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, LOG_TAG, label))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(LOG_TAG, "$label timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        cause = e,
                        message = e.message ?: "Request timed out",
                    )
                )
            } catch (e: IOException) {
                SeldaroLogger.e(LOG_TAG, "$label I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    )
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(LOG_TAG, "$label failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    )
                )
            }
        }.failOnErrorEnvelope(
            tag = LOG_TAG,
            method = label,
            status = { it.status },
            message = { it.message.takeIf(String::isNotBlank) },
        )
    }

    /**
     * Ktor-client HTTP networking layer for the `Gathering_Budget` feature.
     *
     * Marks an expense item paid. The write sends an `Idempotency-Key` header
     * minted once per call. All failures collapse to a typed `ApiError`.
     */

    suspend fun markPaidAsync(request: MarkPaidRequest): Result<BudgetItemResponse> {
        val path = "/api/gathering/budget-item"
        val suffix = "/mark-paid"
        // The key is minted before the try, so the request and any logging share one value per
        // invocation.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BudgetNetwork"
        val operation = "markPaid"
        val result: Result<BudgetItemResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(path, suffix)
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // fold turns the read result directly into the final Result: onFailure passes the read
            // error on, and onSuccess runs the status, blank and decode checks.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    when {
                        // Because the when is the last expression in onSuccess, each branch's
                        // Result becomes the value of fold.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", statusCode)
                            )
                        }
                        else -> try {
                            // A CancellationException rethrown in this lambda leaves fold and
                            // reaches the outer cancellation catch, which rethrows it again.
                            val item = json.decodeFromString<BudgetItemResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(item)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    statusCode,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each catch branch gives a failure directly, so every path leaves the try as a
            // Result<BudgetItemResponse>.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx item can still carry an error status and message, so success results pass
        // through the envelope check and may turn into failures here.
        return result.failOnErrorEnvelope(tag, operation, { it.status }, { it.message })
    }



    /**
     * Single POST → [E] envelope. Sends a fresh Idempotency-Key header;
     * non-2xx, blank and undecodable bodies become [ApiError] failures.
     * CancellationException is rethrown BEFORE any catch-all.
     */
    private suspend inline fun <reified B : Any, reified E : Any> postEnvelope(
        api: String,
        route: String,
        method: String,
        body: B?,
    ): Result<E> {
        // B and E are reified, so decodeFromString<E> finds the serializer for the concrete
        // response type at each call site. Unlike the public methods, no failOnErrorEnvelope check
        // runs here, so a 2xx envelope with an error status comes back as a success.
        val idemKey = IdempotencyKey.fresh()
        // The local copy shadows the class property for the rest of the inline body; both refer to
        // the same AppJson instance.
        val json = json
        return try {
            // Resolving the endpoint inside the try means a SeldaroConfig failure becomes a
            // network_error failure rather than an exception for the caller.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(api, route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(body)
            }
            val status = response.status.value
            // The read is done in the extension form. Its failure passes through onFailure
            // unchanged, and a successful read goes through the same status, blank and decode
            // checks as the public methods.
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { raw ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    } else if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = status,
                            )
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<E>(raw)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Needed before the Exception branch so that cancellation during
                            // decoding is not reported as decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Stays ahead of the other branches, since the final Throwable branch would otherwise
            // catch cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Kept before the IOException branch so that a Ktor request timeout is reported as
            // ApiError.Timeout rather than network_error.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
