/*
 * Sends payout account, schedule and batch requests to a REST backend and reports each outcome
 * through a callback. Each callback method launches a coroutine on a private scope and calls
 * createRESTClientAsync, either directly or through an Async helper that returns a Result.
 * createRESTClientAsync posts the body as JSON with a fresh idempotency key. It reads a capped
 * response body and turns HTTP errors, blank bodies, decode failures, timeouts and I/O errors into
 * ApiError failures. foldResult then passes the decoded response, or null on failure, to the
 * callback, which runs on a Default dispatcher thread rather than the caller's thread.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.payout.network.CreatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.CreatePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.PayoutAccountListResponse
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.PayoutBatchListResponse
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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

/**
 * Every override returns at once and delivers its result later on the shared scope. The Async
 * functions return Result instead, so coroutine callers can await them and see the ApiError that
 * the callback path reduces to null.
 */
internal class PayoutNetwork : IPayoutNetwork {

    companion object {
        /**
         * Resolves the instance from the global Koin container on each call, so Koin must be
         * started with a PayoutNetwork definition first; otherwise the lookup throws.
         */
        fun shared(): PayoutNetwork = KoinPlatform.getKoin().get<PayoutNetwork>()
    }

    override fun createAccount(
        request: CreatePayoutAccountRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutAccountActionResponse?) -> Unit
    ) {
        // Request failures never throw here; they arrive as null. An exception thrown by onResult
        // itself goes to the scope's logging handler, and the SupervisorJob keeps other in-flight
        // requests running.
        scope.launch {
            createAccountAsync(request).foldResult("createAccount", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun retrieveAccount(
        request: RetrievePayoutAccountRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutAccountActionResponse?) -> Unit
    ) {
        scope.launch {
            // A new key is generated on every call, so two calls with an identical request carry
            // different keys.
            val idemKey = IdempotencyKey.fresh()
            // Sends the same path and action pair as listAccountsAsync but decodes into
            // PayoutAccountActionResponse, so only the declared response type separates a
            // single-account retrieve from a list.
            createRESTClientAsync<RetrievePayoutAccountRequest, PayoutAccountActionResponse>(
                json           = json,
                path           = "/api/payout/account/",
                action         = "RETRIEVE_PAYOUT_ACCOUNT",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "retrieveAccount"
            ).foldResult("retrieveAccount", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun listAccounts(
        request: RetrievePayoutAccountRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutAccountListResponse?) -> Unit
    ) {
        scope.launch {
            listAccountsAsync(request).foldResult("listAccounts", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun updateAccount(
        request: UpdatePayoutAccountRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutAccountActionResponse?) -> Unit
    ) {
        scope.launch {
            val idemKey = IdempotencyKey.fresh()
            // Like every request here, this goes out as a POST, and the action string selects the
            // operation on the account path.
            createRESTClientAsync<UpdatePayoutAccountRequest, PayoutAccountActionResponse>(
                json           = json,
                path           = "/api/payout/account/",
                action         = "UPDATE_PAYOUT_ACCOUNT",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "updateAccount"
            ).foldResult("updateAccount", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun deleteAccount(
        request: RetrievePayoutAccountRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutAccountActionResponse?) -> Unit
    ) {
        scope.launch {
            val idemKey = IdempotencyKey.fresh()
            // The delete reuses the retrieve request type as its body; only the
            // DELETE_PAYOUT_ACCOUNT action tells the endpoint lookup it is a delete.
            createRESTClientAsync<RetrievePayoutAccountRequest, PayoutAccountActionResponse>(
                json           = json,
                path           = "/api/payout/account/",
                action         = "DELETE_PAYOUT_ACCOUNT",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "deleteAccount"
            ).foldResult("deleteAccount", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun createSchedule(
        request: CreatePayoutScheduleRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse?) -> Unit
    ) {
        scope.launch {
            createScheduleAsync(request).foldResult("createSchedule", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun retrieveSchedule(
        request: RetrievePayoutScheduleRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse?) -> Unit
    ) {
        scope.launch {
            // Goes through retrieveScheduleAsync, so a coroutine caller gets the same request with
            // the ApiError kept.
            retrieveScheduleAsync(request).foldResult("retrieveSchedule", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun updateSchedule(
        request: UpdatePayoutScheduleRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse?) -> Unit
    ) {
        scope.launch {
            val idemKey = IdempotencyKey.fresh()
            createRESTClientAsync<UpdatePayoutScheduleRequest, PayoutScheduleActionResponse>(
                json           = json,
                path           = "/api/payout/schedule/",
                action         = "UPDATE_PAYOUT_SCHEDULE",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "updateSchedule"
            ).foldResult("updateSchedule", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun deleteSchedule(
        request: RetrievePayoutScheduleRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse?) -> Unit
    ) {
        scope.launch {
            val idemKey = IdempotencyKey.fresh()
            // Same path as update and retrieve; the DELETE_PAYOUT_SCHEDULE action is what picks
            // the endpoint.
            createRESTClientAsync<RetrievePayoutScheduleRequest, PayoutScheduleActionResponse>(
                json           = json,
                path           = "/api/payout/schedule/",
                action         = "DELETE_PAYOUT_SCHEDULE",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "deleteSchedule"
            ).foldResult("deleteSchedule", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun createBatch(
        request: CreatePayoutBatchRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutBatchActionResponse?) -> Unit
    ) {
        scope.launch {
            createBatchAsync(request).foldResult("createBatch", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun retrieveBatch(
        request: RetrievePayoutBatchRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutBatchActionResponse?) -> Unit
    ) {
        scope.launch {
            val idemKey = IdempotencyKey.fresh()
            // Uses the same action as listBatchesAsync but decodes a single
            // PayoutBatchActionResponse, so a response shaped as a list fails decoding and reaches
            // onResult as null.
            createRESTClientAsync<RetrievePayoutBatchRequest, PayoutBatchActionResponse>(
                json           = json,
                path           = "/api/payout/batch/",
                action         = "RETRIEVE_PAYOUT_BATCH",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "retrieveBatch"
            ).foldResult("retrieveBatch", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun listBatches(
        request: RetrievePayoutBatchRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutBatchListResponse?) -> Unit
    ) {
        scope.launch {
            listBatchesAsync(request).foldResult("listBatches", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun updateBatch(
        request: UpdatePayoutBatchRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutBatchActionResponse?) -> Unit
    ) {
        scope.launch {
            updateBatchAsync(request).foldResult("updateBatch", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    override fun deleteBatch(
        request: RetrievePayoutBatchRequest,
        onResult: (com.seldaro.core.feature.payout.network.PayoutBatchActionResponse?) -> Unit
    ) {
        scope.launch {
            val idemKey = IdempotencyKey.fresh()
            // The delete body is the retrieve request type; the action string alone marks it as a
            // delete.
            createRESTClientAsync<RetrievePayoutBatchRequest, PayoutBatchActionResponse>(
                json           = json,
                path           = "/api/payout/batch/",
                action         = "DELETE_PAYOUT_BATCH",
                body           = request,
                idempotencyKey = idemKey,
                tag            = "PayoutNetwork",
                caller         = "deleteBatch"
            ).foldResult("deleteBatch", CommerceErrorDomain.PAYOUT, onResult)
        }
    }

    /**
     * The shown code uses it only to decode response bodies in createRESTClientAsync; request
     * bodies go through the client's setBody instead.
     */
    val json: Json = AppJson.json

    /** Shared lifecycle scope – cannot be cancelled externally. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("PayoutNetwork"))

    /**
     * Creates a payout account.
     */
    suspend fun createAccountAsync(request: CreatePayoutAccountRequest): Result<PayoutAccountActionResponse> {
        val idemKey = IdempotencyKey.fresh()
        // The caller label is "createAccount", the same one createAccount passes to foldResult.
        // Logs from the async and callback paths therefore read alike.
        return createRESTClientAsync<CreatePayoutAccountRequest, PayoutAccountActionResponse>(
            json           = json,
            path           = "/api/payout/account/",
            action         = "CREATE_PAYOUT_ACCOUNT",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "createAccount"
        )
    }

    /**
     * Returns the list response type for the RETRIEVE_PAYOUT_ACCOUNT action; a non-list body
     * becomes a decode_error failure.
     */
    internal suspend fun listAccountsAsync(request: RetrievePayoutAccountRequest): Result<PayoutAccountListResponse> {
        val idemKey = IdempotencyKey.fresh()
        return createRESTClientAsync<RetrievePayoutAccountRequest, PayoutAccountListResponse>(
            json           = json,
            path           = "/api/payout/account/",
            action         = "RETRIEVE_PAYOUT_ACCOUNT",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "listAccounts"
        )
    }

    /**
     * Creates a payout schedule and keeps the failure as an ApiError inside the Result instead of
     * reducing it to null.
     */
    internal suspend fun createScheduleAsync(request: CreatePayoutScheduleRequest): Result<PayoutScheduleActionResponse> {
        val idemKey = IdempotencyKey.fresh()
        return createRESTClientAsync<CreatePayoutScheduleRequest, PayoutScheduleActionResponse>(
            json           = json,
            path           = "/api/payout/schedule/",
            action         = "CREATE_PAYOUT_SCHEDULE",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "createSchedule"
        )
    }

    /**
     * Shared by retrieveSchedule; a blank 2xx body yields the empty_response error rather than a
     * null value.
     */
    internal suspend fun retrieveScheduleAsync(request: RetrievePayoutScheduleRequest): Result<PayoutScheduleActionResponse> {
        val idemKey = IdempotencyKey.fresh()
        return createRESTClientAsync<RetrievePayoutScheduleRequest, PayoutScheduleActionResponse>(
            json           = json,
            path           = "/api/payout/schedule/",
            action         = "RETRIEVE_PAYOUT_SCHEDULE",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "retrieveSchedule"
        )
    }

    /**
     * Same path and action as retrieveBatch, decoded as PayoutBatchListResponse.
     */
    internal suspend fun listBatchesAsync(request: RetrievePayoutBatchRequest): Result<PayoutBatchListResponse> {
        val idemKey = IdempotencyKey.fresh()
        return createRESTClientAsync<RetrievePayoutBatchRequest, PayoutBatchListResponse>(
            json           = json,
            path           = "/api/payout/batch/",
            action         = "RETRIEVE_PAYOUT_BATCH",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "listBatches"
        )
    }

    /**
     * Creates a payout batch; each call gets its own idempotency key, so calling it twice sends
     * two distinct keys.
     */
    internal suspend fun createBatchAsync(request: CreatePayoutBatchRequest): Result<PayoutBatchActionResponse> {
        val idemKey = IdempotencyKey.fresh()
        return createRESTClientAsync<CreatePayoutBatchRequest, PayoutBatchActionResponse>(
            json           = json,
            path           = "/api/payout/batch/",
            action         = "CREATE_PAYOUT_BATCH",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "createBatch"
        )
    }

    /**
     * Used by updateBatch. Unlike the schedule and account updates, the batch update has an Async
     * form a coroutine caller can await.
     */
    internal suspend fun updateBatchAsync(request: UpdatePayoutBatchRequest): Result<PayoutBatchActionResponse> {
        val idemKey = IdempotencyKey.fresh()
        return createRESTClientAsync<UpdatePayoutBatchRequest, PayoutBatchActionResponse>(
            json           = json,
            path           = "/api/payout/batch/",
            action         = "UPDATE_PAYOUT_BATCH",
            body           = request,
            idempotencyKey = idemKey,
            tag            = "PayoutNetwork",
            caller         = "updateBatch"
        )
    }

}

/**
 * Posts [body] as JSON to the endpoint configured for [path] and [action], then decodes the
 * response into [Res]. Every failure is returned as an [ApiError]; cancellation is rethrown.
 */
private suspend inline fun <reified Req, reified Res> createRESTClientAsync(
    json: Json,
    path: String,
    action: String,
    body: Req,
    idempotencyKey: String,
    tag: String,
    caller: String
): Result<Res> {
    // Everything from the endpoint lookup to the response read sits in this try. A failure
    // anywhere, including a config lookup that throws, becomes a Result failure instead of
    // propagating.
    try {
        val client = seldaroClient
        // The endpoint is looked up on every call from the path and action pair, so SeldaroConfig
        // must be available before any request runs.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(path, action)
        // Both setBody and decodeFromString need the concrete types, which is why this function is
        // inline with reified Req and Res; each call site fixes the types.
        val response = client.post {
            method = HttpMethod.Post
            url(endPoint)
            contentType(ContentType.Application.Json)
            // The key travels as a header, so the server can link repeats of the same key; it is
            // not part of the JSON body.
            header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }
        val status = response.status.value
        // The body is read before the status check so an error body can feed apiErrorForErrorBody.
        // getOrElse is inline, so the return inside it leaves the whole function with the read
        // failure.
        val bodyText = readCappedResponseBody(response, tag, caller).getOrElse { return Result.failure(it) }
        // For example, a 404 with a JSON error body becomes apiErrorForErrorBody(404, bodyText)
        // and skips decoding.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(tag, "$caller: HTTP error ($status)")
            return Result.failure(apiErrorForErrorBody(status, bodyText))
        }
        // A 2xx with an empty or whitespace-only body, such as a 204, is a failure: it becomes
        // empty_response carrying that status, for example 204.
        if (bodyText.isBlank()) {
            SeldaroLogger.e(tag, "$caller: blank response body")
            return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
        }
        // This inner try keeps decode failures apart from transport failures. A 2xx body that does
        // not match Res is reported as decode_error with the status, instead of falling into the
        // outer Throwable branch as network_error.
        return try {
            val decoded = json.decodeFromString<Res>(bodyText)
            SeldaroLogger.d(tag, "$caller: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            // Without this rethrow, the Exception branch below would swallow coroutine
            // cancellation and return a failure from a cancelled coroutine.
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "$caller: 2xx body failed to decode: ${e.message}", e)
            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the Throwable branch so cancellation keeps propagating to the caller's
        // coroutine.
        throw e
    } catch (e: ResponseException) {
        // Covers status exceptions the client may throw itself; apiErrorForResponseException maps
        // them and does its own logging.
        return Result.failure(apiErrorForResponseException(e, tag, caller))
    } catch (e: HttpRequestTimeoutException) {
        // This branch must stay ahead of the IOException branch, since Ktor's timeout exception is
        // an IOException and would otherwise be reported as network_error.
        SeldaroLogger.e(tag, "$caller timed out: ${e.message}", e)
        return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
        // Connection resets and similar transport failures land here with code network_error and
        // keep the exception as the cause.
        SeldaroLogger.e(tag, "$caller I/O error: ${e.message}", e)
        return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        // Any other throwable, such as a serialization error raised by setBody or an Error, is
        // also labelled network_error. The log message is the only thing that tells it apart from
        // an I/O failure.
        SeldaroLogger.e(tag, "$caller failed: ${e.message}", e)
        return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
}

/** Domain a commerce network's failures are logged under. */
private enum class CommerceErrorDomain { PAYOUT }

/**
 * Hands a success to [onResult]. A failure is logged with [domain] and [caller] and reaches
 * [onResult] as null.
 */
private fun <T> Result<T>.foldResult(caller: String, domain: CommerceErrorDomain, onResult: (T?) -> Unit) {
    // onResult is passed straight through as onSuccess. On failure the ApiError is only logged
    // under the fixed "PayoutNetwork" tag, so the callback sees null for every kind of error and
    // cannot tell them apart.
    fold(
        onSuccess = onResult,
        onFailure = { SeldaroLogger.e("PayoutNetwork", "${domain.name} $caller failed: ${it.message}", it); onResult(null) },
    )
}
