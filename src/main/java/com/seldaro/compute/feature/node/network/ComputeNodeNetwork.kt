/*
 * Sends JSON POST requests for compute-node operations (list, drain, pause, resume, delete and key
 * rotation) to endpoints under "/api/compute", which SeldaroConfig resolves, and decodes the
 * replies. There are two calling styles. The callback methods hand the decoded body, or null on
 * any failure, to an `onResult` lambda. The `...Async` methods return a `Result` whose failures
 * carry an `ApiError` classified by HTTP status, empty body, decode error, timeout or I/O error.
 * Every request that is sent gets a freshly generated Idempotency-Key header, and calls share no
 * per-request state beyond `seldaroClient` and `decoder`. `shared()` fetches the instance
 * registered in Koin, so that definition must exist before the first call.
 */
package com.seldaro.compute.feature.node.network

import io.ktor.client.request.prepareRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.ListComputeNodesResponse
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
import org.koin.mp.KoinPlatform
import com.seldaro.compute.feature.node.model.NodeActionRequest
import com.seldaro.compute.feature.node.model.NodeActionResponse
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.builtins.nullable
import com.seldaro.compute.feature.node.model.ComputeNode
import com.seldaro.compute.feature.node.model.RegisterComputeNodeRequest
import com.seldaro.compute.feature.node.model.RegisterComputeNodeResponse
import com.seldaro.compute.feature.node.model.HeartbeatRequest
import com.seldaro.compute.feature.node.model.HeartbeatResponse
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyResponse
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.http.HttpMethod
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.preparePost
import io.ktor.client.statement.HttpStatement
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import io.ktor.client.request.HttpRequestBuilder

/**
 * Implements `IComputeNodeNetwork` on top of `BaseNetwork` and declares no instance fields of its
 * own; all per-call data lives in locals of each method.
 */
class ComputeNodeNetwork : IComputeNodeNetwork, BaseNetwork() {

    companion object {
        /**
         * Logging tag used by the generic `post` helper, `pauseNodeAsync` and `rotateKeyAsync`;
         * the other methods pass the same text as a literal.
         */
        private const val TAG = "ComputeNodeNetwork"
        /**
         * Operation label that only `pauseNodeAsync` uses for its log lines and for
         * `readCappedResponseBody` and `apiErrorForResponseException`.
         */
        private const val OP  = "pauseNode"

        /**
         * Base path and labels used only by `deleteNodeAsync`; the other methods spell
         * "/api/compute" inline.
         */
        private const val NODE_BASE_PATH = "/api/compute"
        private const val DELETE_NODE_PATH = "/nodes/delete"
        private const val NODE_SERVICE_NAME = "ComputeNodeNetwork"
        private const val DELETE_NODE_OPERATION = "deleteNode"

        /**
         * Resolves the instance from Koin's root scope with no qualifier and no parameters. Koin's
         * `get` throws when no definition for `ComputeNodeNetwork` is registered, so the module
         * must be loaded first.
         */
        fun shared(): ComputeNodeNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ComputeNodeNetwork::class, null, null)
    }

    /**
     * Posts [request] as JSON with a fresh idempotency key; [onResult] gets the decoded body,
     * or null on an HTTP error, an empty body or a failure.
     */
    private suspend inline fun <reified REQ, reified RESP> post(
        path: String,
        request: REQ?,
        label: String,
        onResult: (RESP?) -> Unit
    ) {
        // Joins the fixed base "/api/compute" with `path` through SeldaroConfig; for example,
        // `path` "/nodes/list" targets the list endpoint.
        val prefix = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        var decoded: RESP? = null
        try {
            // The key is generated per invocation, so calling this helper twice for the same
            // request sends two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(prefix) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status check, but on a non-2xx status it is only
            // discarded; only the status code is logged.
            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body such as "  " yields null without decoding. Because the target type is
            // `RESP?`, a body of literally `null` also decodes to null, so callers cannot tell it
            // apart from a failure.
            decoded = if (bodyText.isNotBlank()) decoder.decodeFromString<RESP?>(bodyText) else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            onResult(null)
            return
        }
        // This call sits outside the try, so an exception thrown by the callback itself reaches
        // the caller instead of being logged here.
        onResult(decoded)
    }

    /** POST /api/compute/nodes/list. */
    override suspend fun listNodes(
        request: ListComputeNodesRequest,
        onResult: (ListComputeNodesResponse?) -> Unit
    ) = post("/nodes/list", request, "listNodes", onResult)

    // Posts node actions to the compute API and passes the decoded result to a callback;
    // failures are logged and reported as a null result.

    override suspend fun drainNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        // Same flow as the generic `post` helper, written out inline. It resolves the drain
        // endpoint, sends one POST with a fresh key and reports the decoded body or null.
        val urlPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/drain")
        var decoded: NodeActionResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                url(urlPath); header("Idempotency-Key", idempotencyKey)
                contentType(ContentType.Application.Json); setBody(request)
            }
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A blank 2xx body is reported as null right away, so the decoder never sees empty
            // input and cannot throw on it.
            if (raw.isBlank()) { onResult(null); return }
            decoded = decoder.decodeFromString<NodeActionResponse?>(raw)
        } catch (e: Throwable) {
            // Cancellation is filtered inside the catch-all block rather than by its own catch
            // clause, with the same effect: it propagates, and every other throwable becomes a
            // logged null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "drainNode failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Reached only on a 2xx response with a non-blank body. `decoded` may still be null if
        // that body was the JSON literal `null`.
        onResult(decoded)
    }
    /**
     * Same flow as `drainNode`, aimed at "/nodes/pause", with "pauseNode" in the failure log.
     */
    override suspend fun pauseNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val urlPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")
        var decoded: NodeActionResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                url(urlPath); header("Idempotency-Key", idempotencyKey)
                contentType(ContentType.Application.Json); setBody(request)
            }
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (raw.isBlank()) { onResult(null); return }
            decoded = decoder.decodeFromString<NodeActionResponse?>(raw)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "pauseNode failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Posts node actions to the compute API and reports the decoded response through a callback.
     */

    override suspend fun resumeNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        // Used only in the failure log message.
        val name = "resumeNode"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/resume")
        var decoded: NodeActionResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            val responseString = response.bodyAsText()
            // Branches are tried in order. A non-2xx status wins even if its body is blank, and
            // only a 2xx non-blank body reaches the decoder.
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                responseString.isBlank() -> { onResult(null); return }
                else -> {
                    // Passing the nullable serializer explicitly lets a body of `null` decode to
                    // null instead of throwing.
                    decoded = decoder.decodeFromString(NodeActionResponse.serializer().nullable, responseString)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$name failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same flow as `resumeNode`, aimed at "/nodes/delete". Like the other callback methods, it
     * never distinguishes an HTTP error from an empty or null body: all reach `onResult(null)`.
     */
    override suspend fun deleteNode(request: NodeActionRequest, onResult: (NodeActionResponse?) -> Unit) {
        val name = "deleteNode"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/delete")
        var decoded: NodeActionResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            val responseString = response.bodyAsText()
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                responseString.isBlank() -> { onResult(null); return }
                else -> {
                    decoded = decoder.decodeFromString(NodeActionResponse.serializer().nullable, responseString)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$name failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    suspend fun enroll(
        request: RegisterComputeNodeRequest, onResult: (RegisterComputeNodeResponse?) -> Unit
    ) {
    }

    /**
     * Callback-style key rotation following the same pattern as the node actions, but decoding a
     * `RotateNodeKeyResponse`.
     */
    override suspend fun rotateKey(
        request: RotateNodeKeyRequest, onResult: (RotateNodeKeyResponse?) -> Unit
    ) {
        val operation = "rotateKey"
        val path = "/nodes/rotate-key"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        var decoded: RotateNodeKeyResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                // Sets the method explicitly inside `post`'s builder; the request still goes out
                // as POST.
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer again maps a `null` body to a null result rather than a
            // decode exception.
            decoded = decoder.decodeFromString(RotateNodeKeyResponse.serializer().nullable, body)
        } catch (e: Throwable) {
            // Cancellation must propagate; any other failure is reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeNodeNetwork", "$operation failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    suspend fun heartbeat(
        nodeId: String, request: HeartbeatRequest, onResult: (HeartbeatResponse?) -> Unit
    ) {
    }

    suspend fun drain(nodeId: String, onResult: (NodeActionResponse?) -> Unit) {
    }

    suspend fun deregister(nodeId: String, onResult: (NodeActionResponse?) -> Unit) {
    }

    suspend fun list(onResult: (List<ComputeNode>?) -> Unit) {
    }

    suspend fun get(nodeId: String, onResult: (ComputeNode?) -> Unit) {
    }

    /**
     * Network layer for ComputeNode operations.
     *
     * Implements the actual HTTP calls via Ktor. Uses the shared `BaseNetwork`
     * helpers for response reading and error mapping.
     */

    suspend fun listNodesAsync(request: ListComputeNodesRequest): Result<ListComputeNodesResponse> {
        // Async variant of the list call. It returns `Result.success` only for a 2xx response
        // whose non-blank body decodes, and every other outcome becomes `Result.failure` with an
        // `ApiError`.
        val idempotencyKey: String = IdempotencyKey.fresh()
        // Local copy of `decoder`, used by the inner decode block.
        val decoder = decoder

        return try {
            val response = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/list"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // `readCappedResponseBody` returns a `Result<String>`. On failure, the `getOrElse`
            // block returns that failure from `listNodesAsync` unchanged, since the block is
            // inline and the `return` is non-local.
            val bodyResult = readCappedResponseBody(response, "ComputeNodeNetwork", "listNodes")
            val responseText = bodyResult.getOrElse { error ->
                return Result.failure(error)
            }

            // The body is read before this check so the error body is available. For example, a
            // 404 with a JSON error body is passed as (404, body) to `apiErrorForErrorBody`, which
            // picks the `ApiError`.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeNodeNetwork", "listNodes: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseText))
            }

            // A 2xx reply with no content, such as a 204, becomes `ApiError.Server` with code
            // "empty_response" and `httpCode` 204 rather than a decode attempt.
            if (responseText.isBlank()) {
                SeldaroLogger.e("ComputeNodeNetwork", "listNodes: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode))
            }
            // Decoding gets its own try so that a malformed 2xx body is reported as a server
            // "decode_error" carrying the status, not as a network failure from the outer catch.
            return try {
                val decoded = decoder.decodeFromString(ListComputeNodesResponse.serializer(), responseText)
                SeldaroLogger.d("ComputeNodeNetwork", "listNodes: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("ComputeNodeNetwork", "listNodes: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "ComputeNodeNetwork", "listNodes"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ComputeNodeNetwork", "listNodes timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("ComputeNodeNetwork", "listNodes I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeNodeNetwork", "listNodes failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Network client for compute node actions.
     */

    /**
     * Issue a `POST /api/compute/nodes/drain` request with a JSON body and
     * a freshly minted `Idempotency-Key` header, then map the reply or any
     * failure to a [Result].
     */
    suspend fun drainNodeAsync(
        request: NodeActionRequest
    ): Result<NodeActionResponse> {
        // Tag and operation label shared by every log line and error mapper call in this method.
        val tag = "ComputeNodeNetwork"
        val op = "drainNode"
        val decoder = decoder

        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/nodes/drain"
            )

            // `preparePost` only builds an `HttpStatement`; nothing goes on the wire until
            // `execute()` below.
            val statement: HttpStatement = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // These vals are assigned inside the inner try. Every exit from its catch clause
            // returns, so the compiler can prove they are set when execution reaches the checks
            // below.
            val callSucceeded: Boolean
            val payloadString: String
            val statusCode: Int
            try {
                // Status, body and success flag are all captured from one executed response before
                // any decision is made.
                val response = statement.execute()
                statusCode = response.status.value
                val payload = readCappedResponseBody(response, tag, op)
                    .getOrElse { return Result.failure(it) }
                callSucceeded = response.status.isSuccess()
                payloadString = payload
            } catch (e: ResponseException) {
                return Result.failure(apiErrorForResponseException(e, tag, op))
            }

            // A non-2xx status is checked only after the body is read, so its text can be handed
            // to `apiErrorForErrorBody`.
            if (!callSucceeded) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                val error = apiErrorForErrorBody(statusCode, payloadString)
                return Result.failure(error)
            }

            if (payloadString.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }

            // This inner try is the last expression of the outer try, so its `Result` becomes the
            // function's return value without an explicit return.
            try {
                val parsed = decoder.decodeFromString(NodeActionResponse.serializer(), payloadString)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${exception.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, tag, op))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                )
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network I/O error",
                    cause = exception,
                )
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network request failed",
                    cause = exception,
                )
            )
        }
    }

    /** POST /nodes/pause */
    suspend fun pauseNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // The key is generated before the try, so every exit path, including early failures,
        // belongs to one attempt with one key.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/pause")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value

            // Uses the companion's `TAG` and `OP` ("pauseNode") as the labels for body reading,
            // logging and error mapping.
            val bodyResult = readCappedResponseBody(response, TAG, OP)
            // `onFailure` with a non-local return exits on a read failure. This makes the
            // following `getOrThrow` safe to reach only with a success value.
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$OP: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$OP: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode)
                )
            }

            return try {
                // The target type comes from the declared type of `decoded`, so the reified
                // `decodeFromString` uses the non-null `NodeActionResponse` serializer; a `null`
                // body therefore lands in the decode_error branch.
                val decoded: NodeActionResponse = decoder.decodeFromString(body)
                SeldaroLogger.d(TAG, "$OP: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, OP))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$OP failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * POST [request] to the resume endpoint and decode the uniform
     * [NodeActionResponse] envelope. Failures are returned as
     * `Result.failure` carrying an [ApiError].
     */
    suspend fun resumeNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeNodeNetwork"
        val op = "resumeNode"
        // Local alias of `decoder`, used only for the decode step.
        val json = decoder
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/resume")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                // Idempotency-Key is sent on the header only, never serialized into the body.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A body that could not be read is propagated unchanged.
            val raw = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                // Map the HTTP status and the (capped) error body to an ApiError subtype.
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                val decoded = json.decodeFromString(NodeActionResponse.serializer(), raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                // Decode failure on a 2xx body: a server-contract error, not a client one.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx raised by the client: classify it into the precise ApiError subtype.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Transport-level I/O failure (connect refused, DNS, reset).
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    // Posts a delete request for a node and maps every failure to an ApiError result.
    suspend fun deleteNodeAsync(request: NodeActionRequest): Result<NodeActionResponse> {
        // Key and decoder are fixed before the try, so all code paths below use the same values.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val json: Json = decoder
        return try {
            val client: HttpClient = seldaroClient
            // Built from the companion constants `NODE_BASE_PATH` and `DELETE_NODE_PATH`, which
            // resolve to the same "/api/compute" + "/nodes/delete" pair that `deleteNode` uses
            // inline.
            val endpoint: String = SeldaroConfig.shared()
                .getRestApiEndPointFor(NODE_BASE_PATH, DELETE_NODE_PATH)

            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode: Int = response.status.value
            // Labels passed here are the companion's `NODE_SERVICE_NAME` and
            // `DELETE_NODE_OPERATION`. A read failure is returned as-is through the non-local
            // return in `getOrElse`.
            val responseBody: String = readCappedResponseBody(response, 
                NODE_SERVICE_NAME,
                DELETE_NODE_OPERATION
            ).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(NODE_SERVICE_NAME, "$DELETE_NODE_OPERATION: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(
                        statusCode,
                        responseBody
                    )
                )
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(NODE_SERVICE_NAME, "$DELETE_NODE_OPERATION: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            try {
                // The success line is logged through `also` only after decoding returns. A decode
                // exception skips both the log and the `Result.success` wrapper and lands in the
                // catch below.
                Result.success(
                    json.decodeFromString<NodeActionResponse>(responseBody)
                        .also { SeldaroLogger.d(NODE_SERVICE_NAME, "$DELETE_NODE_OPERATION: success") }
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (decodingException: Exception) {
                SeldaroLogger.e(
                    NODE_SERVICE_NAME,
                    "$DELETE_NODE_OPERATION: 2xx body failed to decode: ${decodingException.message}",
                    decodingException
                )
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodingException.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (responseError: ResponseException) {
            Result.failure(
                apiErrorForResponseException(
                    responseError,
                    NODE_SERVICE_NAME,
                    DELETE_NODE_OPERATION
                )
            )
        } catch (timeoutError: HttpRequestTimeoutException) {
            // Reached only for timeouts, because this clause precedes the broader `IOException`
            // handler.
            SeldaroLogger.e(
                NODE_SERVICE_NAME,
                "$DELETE_NODE_OPERATION timed out: ${timeoutError.message}",
                timeoutError
            )
            Result.failure(
                ApiError.Timeout(
                    message = timeoutError.message ?: "Request timed out",
                    cause = timeoutError
                )
            )
        } catch (ioError: IOException) {
            SeldaroLogger.e(
                NODE_SERVICE_NAME,
                "$DELETE_NODE_OPERATION I/O error: ${ioError.message}",
                ioError
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioError.message ?: "Network I/O error",
                    cause = ioError
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(
                NODE_SERVICE_NAME,
                "$DELETE_NODE_OPERATION failed: ${error.message}",
                error
            )
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error
                )
            )
        }
    }

    /**
     * POST /api/compute/nodes/rotate-key.
     *   2xx               → decoded [RotateNodeKeyResponse]
     *   non-2xx           → [ApiError] mapped from the error body
     *   ResponseException → [ApiError] mapped from the exception
     *   timeout / I/O     → [ApiError.Timeout] / [ApiError.Network]
     */
    suspend fun rotateKeyAsync(
        request: RotateNodeKeyRequest,
    ): Result<RotateNodeKeyResponse> {
        val op = "rotateKey"
        // Fresh idempotency key per attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        return try {
            // The endpoint is resolved inside the try, so an exception from SeldaroConfig is
            // caught by the final Throwable clause.
            val destinationUrl =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/nodes/rotate-key")
            // The request is assembled in a standalone `HttpRequestBuilder` rather than a client
            // lambda. `prepareRequest` then binds it to `seldaroClient`.
            val requestBuilder = HttpRequestBuilder().apply {
                this.method = HttpMethod.Post
                this.url(destinationUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            requestBuilder.method = HttpMethod.Post
            // Preparing creates the statement only; `execute()` on the next line sends the POST
            // and returns the response.
            val statement = seldaroClient.prepareRequest(requestBuilder)
            val httpResponse: HttpResponse = statement.execute()
            val httpStatusCode = httpResponse.status.value
            // On a read failure, the `getOrElse` block returns that failure immediately, before
            // the status is inspected.
            val contentString = readCappedResponseBody(httpResponse, TAG, op).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($httpStatusCode)")
                return Result.failure(apiErrorForErrorBody(httpStatusCode, contentString))
            }
            if (contentString.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpStatusCode)
                )
            }
            // A 2xx body that is not a valid `RotateNodeKeyResponse` becomes a "decode_error"
            // `ApiError.Server` carrying the received status code.
            try {
                val deserializedBody =
                    decoder.decodeFromString<RotateNodeKeyResponse>(contentString)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(deserializedBody)
            } catch (cause: CancellationException) {
                throw cause
            } catch (deserializationError: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${deserializationError.message}", deserializationError)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${deserializationError.message}",
                        httpStatusCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: ResponseException) {
            Result.failure(apiErrorForResponseException(failure, TAG, op))
        } catch (failure: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${failure.message}", failure)
            // Named arguments here are given in a different order from the other methods; the
            // resulting `ApiError.Timeout` carries the same message fallback and cause.
            Result.failure(ApiError.Timeout(cause = failure, message = failure.message ?: "Request timed out"))
        } catch (failure: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${failure.message}", failure)
            // Positional arguments give code "network_error", the message (or "Network I/O error"
            // when the exception has none) and the exception as cause.
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network I/O error", failure))
        } catch (failure: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network request failed", failure))
        }
    }

}
