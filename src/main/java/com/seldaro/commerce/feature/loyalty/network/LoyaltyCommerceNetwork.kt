/*
 * Sends loyalty requests (program lookup, enrollment, earning, redeeming, balance and history) as
 * JSON POSTs under the /api/loyalty base and turns each HTTP exchange into a typed outcome. The
 * suspend *Async functions do the real work: each one builds its endpoint from SeldaroConfig,
 * attaches a new Idempotency-Key, reads the body, checks the status, decodes the body, and maps
 * every outcome except cancellation to a Result that holds either the response or an ApiError. The
 * callback overrides start those functions on a private coroutine scope and pass only successful
 * values to onResult. sendEarnPoints and sendEnrollCustomer are separate suspend variants that
 * report every failure as null. The only state shared across calls is the Json decoder and the
 * coroutine scope, and instances are obtained from Koin through shared().
 */
package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyAccountResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyProgramResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionListResponse
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Has no mutable fields of its own, so each request gathers its endpoint, HTTP client and key
 * inside the call that uses them.
 */
internal class LoyaltyCommerceNetwork : ILoyaltyCommerceNetwork {

    /**
     * POST /api/loyalty/earn
     * Sends a fresh Idempotency-Key with every request.
     */
    internal suspend fun sendEarnPoints(
        request: EarnPointsRequest,
        onResult: (LoyaltyTransactionResponse?) -> Unit
    ) {
        // This line sits outside the try, so an exception from the config lookup propagates to the
        // caller and onResult is not called.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/earn")
        val result: LoyaltyTransactionResponse? = try {
            // The key is generated inside the try, so a failure here is logged and becomes null
            // like any other error.
            val idempotencyKey = IdempotencyKey.fresh()

            val client = seldaroClient
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The whole body is read before the status is checked, so the blank test below applies
            // to every status: a 200 and a 500 that both have empty bodies end as null through the
            // first branch.
            val response_data_str = response.bodyAsText()
            if (response_data_str.isBlank()) {
                SeldaroLogger.e("LoyaltyCommerceNetwork", "earnPoints: null response or payload")
                null
            } else {
                SeldaroLogger.d("LoyaltyCommerceNetwork", "earnPoints: success")
                // Only 2xx bodies are decoded. For example, a 404 whose body is {"error":"x"} logs
                // its code and yields null, the same value used for thrown exceptions.
                if (response.status.isSuccess()) {
                    // Decoding into a nullable type makes a literal JSON null body produce null
                    // without an exception, while malformed JSON throws and the catch below turns
                    // it into null.
                    json.decodeFromString<LoyaltyTransactionResponse?>(response_data_str)
                } else {
                    SeldaroLogger.e("LoyaltyCommerceNetwork", "earnPoints: HTTP ${response.status.value}")
                    null
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops, which means onResult is
            // skipped for a cancelled call.
            throw e
        } catch (e: Throwable) {
            // Every other throwable is logged and collapsed to null, including decode failures and
            // JVM Errors.
            SeldaroLogger.e("LoyaltyCommerceNetwork", "earnPoints failed: ${e.message}", e)
            null
        }
        // This runs exactly once for each call that is not cancelled, in the caller's coroutine,
        // with either the decoded account data or null.
        onResult(result)
    }

    /**
     * POST /api/loyalty/enroll
     * Sends a fresh Idempotency-Key with every request.
     */
    suspend fun sendEnrollCustomer(
        request: EnrollCustomerRequest,
        onResult: (LoyaltyAccountResponse?) -> Unit
    ) {
        // As in sendEarnPoints, the endpoint is resolved outside the try, and everything after it
        // follows the same null-on-failure path but decodes LoyaltyAccountResponse.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/enroll")
        val result: LoyaltyAccountResponse? = try {
            val idempotencyKey = IdempotencyKey.fresh()

            val client = seldaroClient
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The blank check again comes before the status check, so an empty error response is
            // logged as a null payload rather than with its HTTP code.
            val response_data_str = response.bodyAsText()
            if (response_data_str.isBlank()) {
                SeldaroLogger.e("LoyaltyCommerceNetwork", "enrollCustomer: null response or payload")
                null
            } else {
                SeldaroLogger.d("LoyaltyCommerceNetwork", "enrollCustomer: success")
                if (response.status.isSuccess()) {
                    json.decodeFromString<LoyaltyAccountResponse?>(response_data_str)
                } else {
                    SeldaroLogger.e("LoyaltyCommerceNetwork", "enrollCustomer: HTTP ${response.status.value}")
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "enrollCustomer failed: ${e.message}", e)
            null
        }
        onResult(result)
    }


    companion object {

        private const val TAG = "LoyaltyCommerceNetwork"

        /**
         * Looks up the instance in the global Koin container on every call, so Koin must be
         * started with a definition for this class or get throws. Whether callers share one
         * instance depends on that definition.
         */
        fun shared(): LoyaltyCommerceNetwork =
            KoinPlatform.getKoin().get<LoyaltyCommerceNetwork>()

    }

    /**
     * A single decoder used by every method here, so its AppJson settings decide which response
     * bodies decode successfully.
     */
    val json: Json = AppJson.json

    // ── CoroutineScope ────────────────────────────────────────────────────────
    // SupervisorJob: a child failure does not cancel sibling launches.
    // loggingExceptionHandler: unhandled exceptions that escape all catch
    // blocks are logged.
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler("LoyaltyCommerceNetwork")
    )


    // MARK: - Callback Style (implements ILoyaltyCommerceNetwork)

    override fun retrieveProgram(
        request: RetrieveLoyaltyProgramRequest,
        onResult: (LoyaltyProgramResponse) -> Unit
    ) {
        // The coroutine is launched on Dispatchers.Default, so this method returns at once and
        // onResult later runs on a background thread. Callers that update UI must switch threads
        // themselves.
        scope.launch {
            // runCatching only sees what retrieveProgramAsync throws, which is cancellation. An
            // ordinary failure arrives as a failed Result wrapped inside a successful one.
            val result = runCatching { retrieveProgramAsync(request) }
            // On failure, getOrThrow throws the ApiError inside the launch, so onResult is skipped
            // and the exception reaches the scope's logging handler; the SupervisorJob keeps other
            // launches running. Example: a timeout gives Result.failure(ApiError.Timeout),
            // getOrThrow throws it, and no callback is made.
            result.onSuccess { onResult(it.getOrThrow()) }.onFailure { throw it }
        }
    }

    override fun enrollCustomer(
        request: EnrollCustomerRequest,
        onResult: (LoyaltyAccountResponse) -> Unit
    ) {
        scope.launch {
            val result = runCatching { enrollCustomerAsync(request) }
            // Same unwrapping as retrieveProgram, so only an enrollment that decoded successfully
            // reaches onResult.
            result.onSuccess { onResult(it.getOrThrow()) }.onFailure { throw it }
        }
    }

    override fun earnPoints(
        request: EarnPointsRequest,
        onResult: (LoyaltyTransactionResponse) -> Unit
    ) {
        scope.launch {
            val result = runCatching { earnPointsAsync(request) }
            // An exception thrown by onResult itself is not inside runCatching, so it also escapes
            // the launch and ends at the scope's handler.
            result.onSuccess { onResult(it.getOrThrow()) }.onFailure { throw it }
        }
    }

    override fun redeemPoints(
        request: RedeemPointsRequest,
        onResult: (LoyaltyTransactionResponse) -> Unit
    ) {
        scope.launch {
            val result = runCatching { redeemPointsAsync(request) }
            // A failed redemption is surfaced only through the scope's logging handler, not
            // through onResult.
            result.onSuccess { onResult(it.getOrThrow()) }.onFailure { throw it }
        }
    }

    override fun getBalance(
        request: GetLoyaltyBalanceRequest,
        onResult: (LoyaltyAccountResponse) -> Unit
    ) {
        scope.launch {
            val result = runCatching { getBalanceAsync(request) }
            // The balance callback receives a value only when the status was 2xx, the body was not
            // blank and it decoded.
            result.onSuccess { onResult(it.getOrThrow()) }.onFailure { throw it }
        }
    }

    override fun getHistory(
        request: GetHistoryRequest,
        onResult: (LoyaltyTransactionListResponse) -> Unit
    ) {
        scope.launch {
            val result = runCatching { getHistoryAsync(request) }
            // Uses the same pattern as the other callback methods, delivering the decoded history
            // list or nothing.
            result.onSuccess { onResult(it.getOrThrow()) }.onFailure { throw it }
        }
    }


    // MARK: - Suspending APIs

    suspend fun retrieveProgramAsync(request: RetrieveLoyaltyProgramRequest): Result<LoyaltyProgramResponse> {
        // One key is created per call before the request, and this method sends it once because it
        // has no retry loop.
        val idemKey  = IdempotencyKey.fresh()
        val tag      = TAG
        val operation = "retrieveProgram"
        return try {
            // The endpoint lookup sits inside the try, so a configuration failure becomes
            // ApiError.Network through the final catch instead of escaping to the caller.
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/loyalty",
                    "/retrieve_program"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // The numeric code is captured first so that every error built below carries it.
            val status  = httpResponse.status.value
            // getOrElse with return exits the whole function, so a failed body read is returned
            // unchanged as this method's Result before the status or blank checks run.
            val rawBody = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a non-2xx response with empty text still
            // goes through apiErrorForErrorBody, which receives the raw text and the code.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            // Reached only for 2xx responses. For example, a 204 with no content becomes
            // ApiError.Server("empty_response") carrying status 204.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This inner try keeps decode failures, reported as a Server decode_error with the
            // status, separate from the transport failures handled by the outer catches.
            try {
                val decoded = json.decodeFromString(LoyaltyProgramResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // CancellationException is a subtype of Exception, so without this clause the
                // catch below would turn cancellation into a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e  // must rethrow — swallowing breaks structured concurrency
        } catch (e: ResponseException) {
            // This branch is reached only if the client throws ResponseException for a bad status.
            // The helper builds the ApiError, with tag and operation naming the call.
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and read failures become Network errors, and a null message falls back to
            // fixed text.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else lands here and is also labelled network_error, including a failure to
            // serialize the request body or a JVM Error.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Follows the same flow as retrieveProgramAsync against /enroll and decodes
     * LoyaltyAccountResponse. Unlike sendEnrollCustomer, it keeps the reason for a failure inside
     * the Result.
     */
    suspend fun enrollCustomerAsync(request: EnrollCustomerRequest): Result<LoyaltyAccountResponse> {
        val idemKey  = IdempotencyKey.fresh()
        val tag      = TAG
        val operation = "enrollCustomer"
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/loyalty",
                    "/enroll"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status  = httpResponse.status.value
            // This is a non-local return, so a failed body read ends the call here with that
            // read's own failure.
            val rawBody = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // A 2xx response with only whitespace also counts as blank, because isBlank is
                // true for whitespace as well as empty text.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(LoyaltyAccountResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e  // must rethrow — swallowing breaks structured concurrency
        } catch (e: ResponseException) {
            // The same mapping applies as in retrieveProgramAsync, so enrollment errors carry the
            // operation name "enrollCustomer".
            Result.failure(e.apiErrorForResponseException(tag, operation))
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
    }

    /**
     * Like redeemPointsAsync and getHistoryAsync, this function is internal, so code outside the
     * module reaches it only through the earnPoints callback.
     */
    internal suspend fun earnPointsAsync(request: EarnPointsRequest): Result<LoyaltyTransactionResponse> {
        val idemKey  = IdempotencyKey.fresh()
        val tag      = TAG
        val operation = "earnPoints"
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/loyalty",
                    "/earn"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status  = httpResponse.status.value
            val rawBody = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // An error body is passed to apiErrorForErrorBody even if it is empty, together
                // with the code.
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // This decodes the same response type as redeemPointsAsync, so earn and redeem
                // results have one shape.
                val decoded = json.decodeFromString(LoyaltyTransactionResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e  // must rethrow — swallowing breaks structured concurrency
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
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
    }

    /**
     * Posts to /redeem with the same key, status, blank and decode handling as earnPointsAsync.
     */
    internal suspend fun redeemPointsAsync(request: RedeemPointsRequest): Result<LoyaltyTransactionResponse> {
        val idemKey  = IdempotencyKey.fresh()
        val tag      = TAG
        val operation = "redeemPoints"
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/loyalty",
                    "/redeem"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status  = httpResponse.status.value
            val rawBody = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // A rejected redemption returns here, before any decode attempt, with the error
                // built from the raw body.
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(LoyaltyTransactionResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                // The decoder's message is embedded in the ApiError text, and the 2xx status is
                // kept alongside it.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e  // must rethrow — swallowing breaks structured concurrency
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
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
    }

    /**
     * The balance lookup is also a POST carrying an Idempotency-Key, and the request object
     * travels in the JSON body.
     */
    suspend fun getBalanceAsync(request: GetLoyaltyBalanceRequest): Result<LoyaltyAccountResponse> {
        val idemKey  = IdempotencyKey.fresh()
        val tag      = TAG
        val operation = "getBalance"
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/loyalty",
                    "/balance"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status  = httpResponse.status.value
            val rawBody = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes the same account type that enrollment returns.
                val decoded = json.decodeFromString(LoyaltyAccountResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e  // must rethrow — swallowing breaks structured concurrency
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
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
    }

    /**
     * Fetches history with the same pipeline and decodes LoyaltyTransactionListResponse. It is
     * internal, like the other transaction-producing calls.
     */
    internal suspend fun getHistoryAsync(request: GetHistoryRequest): Result<LoyaltyTransactionListResponse> {
        val idemKey  = IdempotencyKey.fresh()
        val tag      = TAG
        val operation = "getHistory"
        return try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/loyalty",
                    "/history"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status  = httpResponse.status.value
            val rawBody = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // Even an empty history list must arrive as a JSON body, because blank text on a
                // 2xx response is treated as a server error.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString(LoyaltyTransactionListResponse.serializer(), rawBody)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            // Cancellation is the only exception this method lets escape, so callers see either a
            // Result or a cancelled coroutine.
            throw e  // must rethrow — swallowing breaks structured concurrency
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // This final catch guarantees that every failure other than cancellation leaves as
            // Result.failure and never as a thrown exception.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
