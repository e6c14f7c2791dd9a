/*
 * Sends business requests to the store REST API through Ktor and turns every reply or failure into
 * a Result whose error is an ApiError. Each *Async method first resolves its endpoint from
 * SeldaroConfig and posts a JSON body. It then reads a capped response body and checks, in a fixed
 * order, for a read failure, a non-2xx status, a blank body and a decode failure. The callback
 * methods either launch the matching *Async call on a private supervisor scope or, for the two
 * find calls, suspend in the caller's coroutine. They pass a default value, null or false to the
 * callback when the call fails. Coroutine cancellation is rethrown at every stage rather than
 * being mapped to an error.
 */
package com.seldaro.business.feature.business.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.CreateBusinessResponse
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.feature.business.business.network.FindNearbyBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveSingleBusinessResponse
import com.seldaro.core.feature.business.business.network.UpdateBusinessRequest
import com.seldaro.core.feature.business.business.network.UpdateBusinessResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.ContentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import com.seldaro.core.network.IdRequest

private const val SUCCESS = "SUCCESS"

// Network calls that retrieve, create, onboard, update and delete businesses; the find calls
// bridge to the suspending lookups and hand null to the callback on failure.
class BusinessNetwork(
    private val client: HttpClient = seldaroClient,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseNetwork(), IBusinessNetwork {

    /**
     * shared() asks SeldaroKoin on every call, so it returns whatever the container's definition
     * yields. Constructing BusinessNetwork directly gives a separate instance with its own scope.
     */
    companion object {
        /** Shared instance from the Koin root scope. */
        fun shared(): BusinessNetwork = SeldaroKoin.get<BusinessNetwork>()

        /**
         * Only findNearbyAsync uses this. The other methods log under a local tag that holds the
         * same text.
         */
        private const val TAG = "BusinessNetwork"

    }

    /**
     * Every callback-style method launches here. SupervisorJob keeps one failed launch from
     * cancelling the scope or its sibling launches. An exception that escapes a launch, such as
     * one thrown by onResult, goes to the SeldaroScope logging handler and not to the caller.
     * Callbacks therefore run on dispatcher, which is Dispatchers.Default unless another is
     * injected, so a caller that updates UI must switch threads itself.
     */
    private val scope = CoroutineScope(
        dispatcher + SupervisorJob() + SeldaroScope.loggingExceptionHandler("BusinessNetwork")
    )

    /**
     * Returns at once, and onResult is called later from the scope. Any failure of retrieveAsync
     * is replaced by an empty RetrieveBusinessResponse(), so the ApiError is not passed on.
     */
    override fun retrieve(
        request: RetrieveBusinessRequest,
        onResult: (RetrieveBusinessResponse) -> Unit
    ) {
        // Each call starts an independent job and concurrent calls are not ordered, so callbacks
        // can arrive in a different order from the calls that caused them.
        scope.launch {
            val response = retrieveAsync(request)
            onResult(response.getOrNull() ?: RetrieveBusinessResponse())
        }
    }

    /**
     * Follows the same pattern as retrieve. On failure onResult gets
     * RetrieveSingleBusinessResponse() and the error is dropped.
     */
    override fun retrieveSingleBusiness(
        request: RetrieveSingleBusinessRequest,
        onResult: (RetrieveSingleBusinessResponse) -> Unit
    ) {
        scope.launch {
            val response = retrieveSingleBusinessAsync(request)
            onResult(response.getOrNull() ?: RetrieveSingleBusinessResponse())
        }
    }

    /**
     * Follows the same pattern as retrieve. Any failure of createAsync becomes
     * CreateBusinessResponse().
     */
    override fun create(
        request: CreateBusinessRequest,
        onResult: (CreateBusinessResponse) -> Unit
    ) {
        scope.launch {
            val response = createAsync(request)
            onResult(response.getOrNull() ?: CreateBusinessResponse())
        }
    }

    /**
     * Sends a CreateBusinessRequest, like create, but to onboardAsync. On failure onResult gets
     * OnboardingResponse().
     */
    override fun onboard(request: CreateBusinessRequest, onResult: (OnboardingResponse) -> Unit) {
        scope.launch {
            val response = onboardAsync(request)
            onResult(response.getOrNull() ?: OnboardingResponse())
        }
    }

    /**
     * Follows the same pattern as retrieve. Any failure of updateAsync becomes
     * UpdateBusinessResponse().
     */
    override fun update(
        request: UpdateBusinessRequest,
        onResult: (UpdateBusinessResponse) -> Unit
    ) {
        scope.launch {
            val response = updateAsync(request)
            onResult(response.getOrNull() ?: UpdateBusinessResponse())
        }
    }

    /**
     * onResult gets true only when deleteAsync succeeds and the server status is exactly
     * "SUCCESS". An HTTP, network or decode failure gives false, the same as a reply with any
     * other status.
     */
    override fun delete(
        id: String,
        onResult: (Boolean) -> Unit
    ) {
        scope.launch {
            val response = deleteAsync(id)
            onResult(response.getOrNull() ?: false)
        }
    }

    /**
     * Unlike the launch-based methods, this suspends in the caller's coroutine. onResult therefore
     * runs on the caller's context, and cancelling the caller cancels the request. A failure
     * reaches onResult as null, so the callback must handle a missing response.
     */
    override suspend fun findBusiness(
        request: FindBusinessRequest,
        onResult: (FindBusinessResponse?) -> Unit
    ) {
        findBusinessAsync(request).getOrNull().let {
            onResult.invoke(it)
        }
    }

    /**
     * Works like findBusiness, but through findNearbyAsync. Any failure gives null.
     */
    override suspend fun findNearby(
        request: FindNearbyBusinessRequest,
        onResult: (FindBusinessResponse?) -> Unit
    ) {
        findNearbyAsync(request).getOrNull().let {
            onResult.invoke(it)
        }
    }


    /**
     * Posts to the RETRIEVE_BUSINESS endpoint and returns the decoded reply or an ApiError. The
     * checks run in this order: body read failure, then a non-2xx status mapped from the body,
     * then a blank body as empty_response, then a decode failure as decode_error. The last two
     * carry the HTTP status. For example, a 503 with an empty body gives apiErrorForErrorBody(503,
     * ""), while a 204 with an empty body gives Server("empty_response", ..., 204).
     */
    suspend fun retrieveAsync(
        request: RetrieveBusinessRequest,
    ): Result<RetrieveBusinessResponse> {
        val json = decoder
        val tag = "BusinessNetwork"
        val op = "retrieve"
        return try {
            // The lookup runs inside try, so an exception from SeldaroConfig ends in the Throwable
            // branch as network_error instead of escaping to the caller.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_BUSINESS")
            val response = client.post {
                url(url)
                contentType(io.ktor.http.ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The status is taken as a plain Int so the ApiError values built below can carry it.
            val statusCode = response.status.value
            // A failed body read is returned as it is.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // The status is checked after the body read because apiErrorForErrorBody needs the
            // error body. It is checked before the blank test so that an error status with no body
            // is still mapped by its status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            // This nested try keeps decode errors apart from transport errors: they become
            // decode_error with the 2xx status, not network_error. CancellationException is an
            // Exception, so it is caught and rethrown first; otherwise the generic catch would
            // turn it into decode_error.
            try {
                val decoded = json.decodeFromString(RetrieveBusinessResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: io.ktor.client.plugins.ResponseException) {
            // Ktor throws ResponseException for a non-2xx reply when the client validates
            // responses. In that case the status check above never runs, and the mapping is left
            // to apiErrorForResponseException, which gets the tag and operation name.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // The timeout branch comes before the IOException branch, so a timeout that is also an
            // IOException still maps to ApiError.Timeout, not Network.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become network_error with the
            // exception kept as cause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // This method has no separate cancellation catch, so coroutine cancellation reaches
            // this last branch. It is rethrown so the caller's job ends, rather than being
            // reported as network_error.
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * Ktor-backed implementation of [IBusinessNetwork].
     */

    /**
     * Fetches a single business via `POST` to the `RETRIEVE_SINGLE_BUSINESS` endpoint.
     *
     * Failures are surfaced as a typed [ApiError]. Cancellation is always rethrown.
     */
    suspend fun retrieveSingleBusinessAsync(
        request: RetrieveSingleBusinessRequest?,
    ): Result<RetrieveSingleBusinessResponse> {
        // decoder is inherited from BaseNetwork. Whatever it throws on a malformed or mismatched
        // body lands in the decode_error branch below.
        val json: Json = decoder
        val loggerTag = "BusinessNetwork"
        val methodName = "retrieveSingleBusiness"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_SINGLE_BUSINESS")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // The order of checks is the same as in retrieveAsync: read failure, status, blank
            // body, decode.
            val body = readCappedResponseBody(response, loggerTag, methodName)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(loggerTag, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(loggerTag, "$methodName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<RetrieveSingleBusinessResponse>(body)
                SeldaroLogger.d(loggerTag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(loggerTag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Unlike retrieveAsync, cancellation has its own first catch, so it is rethrown before
            // any mapping branch can see it.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, loggerTag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(loggerTag, "$methodName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(loggerTag, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(loggerTag, "$methodName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Posts to CREATE_BUSINESS using the same order of checks and the same error mapping as
     * retrieveAsync. Only the endpoint key, the response type and the logged operation name
     * differ.
     */
    suspend fun createAsync(request: CreateBusinessRequest): Result<CreateBusinessResponse> {
        val json = decoder
        val tag = "BusinessNetwork"
        val operation = "create"
        return try {
            val response = client.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "CREATE_BUSINESS"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // Each failure below records this status, so a caller can tell a 2xx decode failure
            // from an HTTP error.
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<CreateBusinessResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }


    // Posts the onboarding request and maps the response or any failure to a Result.
    suspend fun onboardAsync(request: CreateBusinessRequest): Result<OnboardingResponse> {
        // Posts a CreateBusinessRequest, the same request type createAsync takes, but to the
        // ONBOARD_BUSINESS endpoint, and decodes an OnboardingResponse instead.
        val tag = "BusinessNetwork"
        val operation = "onboard"
        return try {
            val httpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "ONBOARD_BUSINESS")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val status = httpResponse.status.value
            // The body is read in receiver form. As in the other methods, a read failure is
            // returned before the status is looked at.
            val bodyString = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                )
            }
            try {
                // Only exceptions thrown by decodeFromString become decode_error. A body that
                // decodes but holds unexpected values is still returned as a success.
                val parsed = decoder.decodeFromString<OnboardingResponse>(bodyString)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                // On the JVM, kotlin.coroutines.cancellation.CancellationException is a typealias
                // for java.util.concurrent.CancellationException, so this catch matches the same
                // exceptions as in the other methods.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status),
                )
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network request failed", cause = error))
        }
    }


    /**
     * Posts to UPDATE_BUSINESS. Apart from the endpoint key and UpdateBusinessResponse, the flow
     * and the error mapping match createAsync.
     */
    suspend fun updateAsync(request: UpdateBusinessRequest): Result<UpdateBusinessResponse> {
        val json = decoder
        val tag = "BusinessNetwork"
        val operation = "update"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "UPDATE_BUSINESS")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The status is captured before the body read so that every branch below can attach it
            // to its ApiError.
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<UpdateBusinessResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            // Cancellation must reach the caller's coroutine.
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
    }


    /**
     * Posts a find-business request and maps the reply, or any failure, to a [Result].
     */
    suspend fun findBusinessAsync(
        request: FindBusinessRequest,
    ): Result<FindBusinessResponse> {
        val json = decoder
        val op = "findBusiness"
        val tag = "BusinessNetwork"
        return try {
            val response =
                client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "FIND_BUSINESS")) {
                    contentType(ContentType.Application.Json)
                    // A fresh key for each request.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
            // The status is read once here and reused by the HTTP-error, empty-response and
            // decode-error branches.
            val status = response.status.value
            // Size-capped body read.
            val bodyText = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // A non-2xx reply is mapped from its body text. For example, a 404 with an error
            // payload goes to apiErrorForErrorBody(404, bodyText).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }

            // isBlank also treats whitespace-only text, such as a lone newline, as empty. Such a
            // body becomes empty_response and is never passed to the decoder.
            if (bodyText.isBlank()) {
                val error = ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    httpCode = status,
                )
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(error)
            }

            try {
                val decoded = json.decodeFromString<FindBusinessResponse>(bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (decodeError: CancellationException) {
                throw decodeError
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                val error = ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${decodeError.message}",
                    httpCode = status,
                )
                Result.failure(error)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (exception: ResponseException) {
            Result.failure(exception.apiErrorForResponseException(tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioError.message ?: "Network I/O error",
                    cause = ioError,
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error,
                )
            )
        }
    }

    /**
     * Network access for businesses. The nearby-business lookup posts the
     * request to the store API, reads and decodes the response, and maps every
     * failure to a Result.
     */

    /** Attempt to resolve a business by location. */
    suspend fun findNearbyAsync(request: FindNearbyBusinessRequest): Result<FindBusinessResponse> {
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "NEARBY_BUSINESS")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val code = response.status.value
            val cappedBody = response.readCappedResponseBody(TAG, "findNearby")
            // The read result is unwrapped without getOrElse. isFailure guarantees a stored
            // exception, so the !! cannot throw, and getOrThrow below cannot throw either.
            if (cappedBody.isFailure) {
                return Result.failure(cappedBody.exceptionOrNull()!!)
            }
            val rawOk = cappedBody.getOrThrow()
            // The read failure, status and blank checks run in the same order as in
            // findBusinessAsync.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "findNearby: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawOk))
            }
            if (rawOk.isBlank()) {
                SeldaroLogger.e(TAG, "findNearby: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code
                    )
                )
            }
            try {
                val decoded = decoder.decodeFromString(FindBusinessResponse.serializer(), rawOk)
                SeldaroLogger.d(TAG, "findNearby: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "findNearby: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code
                    )
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "findNearby"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "findNearby timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "findNearby I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "findNearby failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }


    // ── Delete ─────────────────────────────────────────────────────────────

    /**
     * Sends the delete request, reads the response and maps every outcome to a Result;
     * succeeds with true only when the server reports status "SUCCESS".
     */
    suspend fun deleteAsync(id: String): Result<Boolean> {
        val tag = "BusinessNetwork"
        val json = decoder
        val operation = "delete"
        // try is used as an expression and no branch returns early. Every outcome, failures
        // included, is assigned to result and goes through the map at the end.
        val result: Result<DeleteBusinessResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "DELETE_BUSINESS")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(IdRequest(id))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // exceptionOrNull takes the place of the early return the other methods use: a read
            // failure becomes the result directly.
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                // The status and blank checks run in the same order as elsewhere. They are nested
                // in else branches because this block has to produce a value instead of returning.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        // The DeleteBusinessResponse is decoded only so its status can be read at
                        // the end.
                        val decoded = json.decodeFromString<DeleteBusinessResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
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
        // Failures pass through unchanged. A success is mapped by an exact, case-sensitive
        // comparison, so a status of "SUCCESS" gives success(true), while "success" or "FAILED"
        // give success(false).
        return result.map { it.status == "SUCCESS" }
    }
}
