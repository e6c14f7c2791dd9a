/*
 * Sends the compute marketplace's host and listing operations to the REST API as JSON POST
 * requests and decodes the replies. Each operation comes in two forms. A callback form hands
 * onResult the decoded response or null. An Async form returns a Result whose failures are
 * ApiError values. Both forms build the endpoint through SeldaroConfig, attach an Idempotency-Key
 * obtained once per call, send through seldaroClient and decode with the decoder inherited from
 * BaseNetwork. Every method rethrows coroutine cancellation instead of reporting it, and the class
 * keeps no state of its own between calls.
 */
package com.seldaro.compute.feature.host.network

import com.seldaro.compute.feature.host.model.CreateListingRequest
import com.seldaro.compute.feature.host.model.CreateListingResponse
import com.seldaro.compute.feature.host.model.ListHostsRequest
import com.seldaro.compute.feature.host.model.ListHostsResponse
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
import com.seldaro.compute.feature.host.model.ListListingsRequest
import com.seldaro.compute.feature.host.model.ListListingsResponse
import com.seldaro.compute.feature.host.model.RentListingRequest
import com.seldaro.compute.feature.host.model.RentListingResponse
import com.seldaro.compute.feature.host.model.RegisterHostRequest
import com.seldaro.compute.feature.host.model.RegisterHostResponse
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.io.IOException
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.preparePost
import io.ktor.client.statement.HttpResponse

/**
 * The five override methods carry the IComputeMarketplaceNetwork contract; the Async methods have
 * no override modifier, so callers reach them only through this concrete class.
 */
class ComputeMarketplaceNetwork : BaseNetwork(), IComputeMarketplaceNetwork {

    companion object {
        /**
         * Resolves the object from the global Koin container, so Koin must be started with a
         * definition for this class before the first call, or get() throws; whether callers share
         * one object depends on that definition.
         */
        fun shared(): ComputeMarketplaceNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Delivers the decoded response, or null for a non-2xx status, a blank body, a decode error or
     * a transport error. When the coroutine is cancelled the exception is rethrown and onResult is
     * not called at all.
     */
    override suspend fun registerHost(
        request: RegisterHostRequest,
        onResult: (RegisterHostResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/marketplace/hosts/register",
        )
        // decoded is delivered by the onResult call after the try, so an exception thrown by the
        // callback on the success path reaches the caller instead of landing in the Throwable
        // handler.
        var decoded: RegisterHostResponse? = null
        try {
            // A new key is requested on every invocation, so calling registerHost again after a
            // failure sends a different Idempotency-Key from the earlier attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status is checked, but on an error status only the
            // numeric status is logged and the body is dropped.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body, such as "" or "  " under status 200, yields null here instead of
            // reaching the decoder, which would throw on it.
            if (body.isBlank()) { onResult(null); return }
            // The nullable serializer lets a body of literally null decode to null without
            // throwing; malformed JSON throws and is logged by the Throwable handler before
            // onResult(null).
            decoded = decoder.decodeFromString(RegisterHostResponse.serializer().nullable, body)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "registerHost failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same flow as registerHost, sent to the hosts list endpoint and decoding ListHostsResponse,
     * with its own key for each call.
     */
    override suspend fun listHosts(
        request: ListHostsRequest,
        onResult: (ListHostsResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/marketplace/hosts/list",
        )
        var decoded: ListHostsResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            decoded = decoder.decodeFromString(ListHostsResponse.serializer().nullable, body)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "listHosts failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same flow as registerHost for the listing creation endpoint; a JSON null body also yields
     * null here because of the nullable serializer.
     */
    override suspend fun createListing(
        request: CreateListingRequest,
        onResult: (CreateListingResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/marketplace/listings/create",
        )
        var decoded: CreateListingResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            decoded = decoder.decodeFromString(CreateListingResponse.serializer().nullable, body)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "createListing failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Posts compute marketplace requests and decodes their responses.
     */

    /** POST /api/compute/marketplace/listings/list */
    override suspend fun listListings(
        request: ListListingsRequest,
        onResult: (ListListingsResponse?) -> Unit
    ) {
        // methodName feeds only the failure log in the Throwable handler; the HTTP error log a few
        // lines down uses fixed text.
        val methodName = "listListings"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/list")
        var decoded: ListListingsResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The reified nullable type argument has the same effect as the nullable serializer
            // used above: a body of null decodes to null instead of throwing.
            decoded = decoder.decodeFromString<ListListingsResponse?>(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "$methodName failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /** POST /api/compute/marketplace/listings/rent */
    override suspend fun rentListing(
        request: RentListingRequest,
        onResult: (RentListingResponse?) -> Unit
    ) {
        // Same flow as listListings, posted to the rent endpoint and decoding RentListingResponse.
        val methodName = "rentListing"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/rent")
        var decoded: RentListingResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeMarketplaceNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            decoded = decoder.decodeFromString<RentListingResponse?>(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeMarketplaceNetwork", "$methodName failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Returns the decoded response as a success, otherwise a failed Result chosen by stage. A
     * failed body read is passed on unchanged. A non-2xx status goes through apiErrorForErrorBody.
     * A blank or undecodable 2xx body becomes ApiError.Server. Transport problems become
     * ApiError.Timeout or ApiError.Network. Only cancellation escapes as an exception.
     */
    suspend fun registerHostAsync(request: RegisterHostRequest): Result<RegisterHostResponse> {
        val tag = "ComputeMarketplaceNetwork"
        val method = "registerHost"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/register")
            // post gets no URL argument here; url(endpoint) inside the builder supplies it.
            val response = seldaroClient.post {
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is kept as an Int so the Server errors below can carry it as their
            // httpCode.
            val status = response.status.value
            // The body is read with a size cap; a failed read is passed on as is.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // A 404 with an error body, for example, reaches apiErrorForErrorBody(404, body), and
            // the ApiError it returns becomes the failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A successful status with nothing usable, for example 204 with no content, fails with
            // code empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decoding has its own try, so a bad 2xx body is reported as ApiError.Server with its
            // status instead of reaching the outer Throwable clause as a network error. A 200
            // whose body is null cannot decode into the non-nullable serializer and fails with
            // decode_error and httpCode 200.
            try {
                val decoded = json.decodeFromString(RegisterHostResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Covers status failures that the client raises as ResponseException before the status
            // check above can run; apiErrorForResponseException converts them with the same tag
            // and method used for logging.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // This clause stays ahead of the IOException clause because Ktor's
            // HttpRequestTimeoutException is an IOException; placed below it, timeouts would be
            // reported as ApiError.Network.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else, including a failure of the SeldaroConfig endpoint lookup inside the
            // try, becomes ApiError.Network with code network_error, using the exception's message
            // or fixed text when it has none.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Posts the host list request and maps the response or any failure to a Result.
    suspend fun listHostsAsync(request: ListHostsRequest): Result<ListHostsResponse> {
        val logTag = "ComputeMarketplaceNetwork"
        val method = "listHosts"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = seldaroClient
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/hosts/list")
            // preparePost builds an HttpStatement and execute() runs it to obtain the response;
            // status, body and error handling after this point match registerHostAsync.
            val httpResponse = client.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                this.method = HttpMethod.Post
            }.execute()
            val statusCode = httpResponse.status.value

            val readResult = readCappedResponseBody(httpResponse, logTag, method)
            // This has the same effect as getOrElse in the other methods: a failed read is
            // returned unchanged, so getOrThrow on the next line only runs after a successful read
            // and cannot throw.
            readResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = readResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            try {
                // ListHostsResponse is decoded with its non-nullable serializer, unlike the
                // callback listHosts, so a body of null ends as decode_error rather than a null
                // result.
                val payload = json.decodeFromString(ListHostsResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$method: success")
                Result.success(payload)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (parseException: Exception) {
                SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${parseException.message}", parseException)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${parseException.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (responseException: ResponseException) {
            Result.failure(apiErrorForResponseException(responseException, logTag, method))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error
                )
            )
        }
    }

    /** POST /api/compute/marketplace/listings/create */
    suspend fun createListingAsync(request: CreateListingRequest): Result<CreateListingResponse> {
        val tag = "ComputeMarketplaceNetwork"
        val operation = "createListing"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = seldaroClient
            // The endpoint lookup sits inside the try, so a failure there is mapped like any
            // request failure, ending in the Throwable branch as network_error.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/create")

            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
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
                // The reified decodeFromString looks up the serializer for CreateListingResponse
                // from the type, which matches passing CreateListingResponse.serializer() as the
                // other methods do.
                val decoded = json.decodeFromString<CreateListingResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            // Failures the client raises as ResponseException are converted with tag and
            // operation, so the resulting error and its log name createListing.
            Result.failure(apiErrorForResponseException(error, tag, operation))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

    // Posts the listing query, reads a size-capped body and maps every failure to an ApiError result.
    suspend fun listListingsAsync(
        request: ListListingsRequest,
    ): Result<ListListingsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeMarketplaceNetwork"
        val op = "listListings"
        val json = decoder
        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                // Here the endpoint is resolved inside the request builder, so a failure from
                // SeldaroConfig is raised during post and handled by the outer clauses.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/list"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // getOrElse is inline, so this return leaves listListingsAsync itself and not only the
            // lambda, passing the read failure through unchanged.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // A 2xx body that parses but lacks what ListListingsResponse needs throws here and
                // becomes decode_error carrying the status, for example httpCode 200.
                val decoded = json.decodeFromString<ListListingsResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Status failures raised as ResponseException skip the status check above and are
            // converted with op as the method name.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * POST /api/compute/marketplace/listings/rent.
     *
     * A fresh [IdempotencyKey] is minted for each call and sent as the `Idempotency-Key` header.
     * Network, timeout and HTTP failures are mapped to [ApiError] values wrapped in a failed [Result].
     */
    suspend fun rentListingAsync(request: RentListingRequest): Result<RentListingResponse> {
        // One key per call, sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()
        // className serves as the log tag and is passed, together with methodName, to
        // readCappedResponseBody and apiErrorForResponseException, so their logs and errors name
        // this operation.
        val className = "ComputeMarketplaceNetwork"
        val methodName = "rentListing"
        val decoder = decoder
        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/marketplace/listings/rent"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The capped read comes before the status check, so a read failure wins even on an
            // error status and is returned as is.
            val body = readCappedResponseBody(response, className, methodName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(className, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(className, "$methodName: blank response body")
                // A 2xx with a blank body, for example 200 with "", fails as empty_response with
                // httpCode 200 instead of reaching the decoder.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decoding into the non-nullable RentListingResponse means a body of null fails as
                // decode_error, while the callback rentListing reports the same body as a null
                // result.
                val decoded = decoder.decodeFromString<RentListingResponse>(body)
                SeldaroLogger.d(className, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(className, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, className, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(className, "$methodName timed out: ${e.message}", e)
            // ApiError.Timeout takes the exception's message, or "Request timed out" when that
            // message is null, and keeps the exception as its cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(className, "$methodName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(className, "$methodName failed: ${e.message}", e)
            // The final branch catches every remaining Throwable, so callers of rentListingAsync
            // see a failed Result with code network_error rather than an exception, except for
            // cancellation.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // The companion object gives access to the shared instance resolved from the root Koin scope.
}
