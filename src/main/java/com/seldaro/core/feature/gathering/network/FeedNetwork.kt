/*
 * Sends feed requests as JSON POSTs to routes under /api/feed and turns each outcome into a
 * Result. Every suspend method follows one path: post the body, adding an Idempotency-Key on
 * writes, and read the body through a size cap. It then returns the read error, an HTTP error, an
 * empty-body error, a decode error or the decoded value, while thrown exceptions become ApiError
 * kinds and cancellation is rethrown. The result passes through failOnErrorEnvelope, and react and
 * delete reshape the value. The deprecated callback methods launch those suspend methods on one
 * shared scope and collapse the Result to null or Boolean.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.feed.model.Post
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/** Gatherings & Feeds domain network service. */
class FeedNetwork(private val client: HttpClient = seldaroClient) {

    /**
     * The one Json instance all decoding uses; each suspend method copies it into a local named
     * json before use.
     */
    private val json: Json = AppJson.json
    /**
     * Every deprecated callback adapter launches into this scope. Because of launch, an adapter
     * returns before its request finishes, and its callback runs later inside that coroutine on
     * whatever thread the scope dispatches to.
     */
    private val scope = gatheringCallbackScope("FeedNetwork")

    /**
     * Joins the path onto the /api/feed base from SeldaroConfig. For example, "/delete" gives the
     * /api/feed/delete endpoint.
     */
    private fun route(path: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/feed", path)

    /** Posts the feed query to `/context` and returns the post list. */
    suspend fun getPostsAsync(query: FeedQuery): Result<PostListResponse> {
        // The locals tag and operation feed every log line and error mapping below, so a log
        // reads, for example, "getPosts: blank response body".
        val json = this.json
        val tag = TAG
        val operation = "getPosts"
        // Every failure class is mapped onto its ApiError; cancellation is rethrown.
        val result: Result<PostListResponse> = try {
            val client = this.client
            // The query travels as the JSON body of a POST to /context.
            val response: HttpResponse = client.post(route("/context")) {
                contentType(ContentType.Application.Json)
                setBody(query)
            }
            // The status is read before the body so the same code can be attached to HTTP,
            // empty-body and decode errors alike.
            val status = response.status.value
            // readCappedResponseBody yields a Result. Its failure is returned unchanged ahead of
            // the status check, so a 500 whose body cannot be read reports the read error rather
            // than the HTTP status.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness. A 404 with an empty body therefore goes to
                // apiErrorForErrorBody(404, "") and does not become empty_response.
                if (!response.status.isSuccess()) {
                    // Only the status is logged; the body is handed to apiErrorForErrorBody to
                    // build the error.
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // A 2xx body that does not fit PostListResponse, for example one missing a
                        // required field, is caught just below and becomes decode_error carrying
                        // status 200 and the decoder's message.
                        val decoded = json.decodeFromString(PostListResponse.serializer(), body)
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
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller stops instead of receiving a failed Result. It must
            // stay above the Throwable handler, which would otherwise absorb it.
            throw e
        } catch (e: ResponseException) {
            // Exceptions the client raises for a failed response are mapped by
            // apiErrorForResponseException, which receives tag and operation. This branch logs
            // nothing itself.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This handler is placed before the IOException one. ApiError.Timeout keeps the
            // exception as its cause and falls back to "Request timed out" when the message is
            // null.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures become ApiError.Network with code network_error,
            // keeping the exception as cause.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable also becomes network_error, so by code alone callers cannot tell
            // it apart from an I/O failure; only the message differs.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Success and failure alike pass through failOnErrorEnvelope. It receives the class and
        // operation names and selectors for the decoded value's status and message fields.
        return result.failOnErrorEnvelope("FeedNetwork", "getPosts", { it.status }, { it.message })
    }

    /** Creates a post. Sends a fresh `Idempotency-Key`. */
    suspend fun createPostAsync(request: CreatePostRequest): Result<PostResponse> {
        // One key is made per call, before the request, so calling createPostAsync again sends a
        // different key. fresh() may return null, in which case the header is left out below.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = TAG
        val operation = "createPost"
        val result: Result<PostResponse> = try {
            val client = this.client
            // The response handling is the same as in getPostsAsync, decoding a PostResponse from
            // /post.
            val response: HttpResponse = client.post(route("/post")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(PostResponse.serializer(), body)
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
        // The envelope check reads status and message from the PostResponse itself, and on success
        // the whole PostResponse is returned.
        return result.failOnErrorEnvelope("FeedNetwork", "createPost", { it.status }, { it.message })
    }

    /** Reacts to a post. Sends a fresh `Idempotency-Key`. Returns the mutated post on success. */
    suspend fun reactAsync(request: ReactToPostRequest): Result<Post?> {
        // As in createPostAsync, one key is generated per call and omitted when null.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = TAG
        val operation = "react"
        // On the wire this is a PostResponse even though the method returns Post?. The narrowing
        // happens only after the envelope check.
        val result: Result<PostResponse> = try {
            val client = this.client
            val response: HttpResponse = client.post(route("/react")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // The same PostResponse serializer as createPostAsync is used, so both
                        // routes must answer in that shape.
                        val decoded = json.decodeFromString(PostResponse.serializer(), body)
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
        val envelope: Result<PostResponse> =
            result.failOnErrorEnvelope("FeedNetwork", "react", { it.status }, { it.message })
        // map leaves failures untouched and replaces a success with its payload. Because the
        // payload may be null, Result.success(null) is possible.
        return envelope.map { it.payload }
    }

    /** Comments on a post. Sends a fresh `Idempotency-Key`. */
    suspend fun commentAsync(request: CommentOnPostRequest): Result<CommentResponse> {
        // Each call gets its own key for /comment, omitted when null.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = TAG
        val operation = "comment"
        val result: Result<CommentResponse> = try {
            val client = this.client
            val response: HttpResponse = client.post(route("/comment")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // The response decodes as CommentResponse; other shapes end as
                        // decode_error.
                        val decoded = json.decodeFromString(CommentResponse.serializer(), body)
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
        // The envelope check uses CommentResponse's own status and message, and the value is
        // returned whole.
        return result.failOnErrorEnvelope("FeedNetwork", "comment", { it.status }, { it.message })
    }

    /** Lists comments on a post. */
    suspend fun getCommentsAsync(request: GetCommentsRequest): Result<CommentListResponse> {
        // No Idempotency-Key is generated here, as in getPostsAsync.
        val json = this.json
        val tag = TAG
        val operation = "getComments"
        val result: Result<CommentListResponse> = try {
            val client = this.client
            // The request object is the body of a POST to /comments. This plural route is distinct
            // from the /comment route that commentAsync uses.
            val response: HttpResponse = client.post(route("/comments")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(CommentListResponse.serializer(), body)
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
        // The same envelope check applies, with CommentListResponse's status and message as
        // selectors.
        return result.failOnErrorEnvelope("FeedNetwork", "getComments", { it.status }, { it.message })
    }

    /** Deletes a post via POST `/api/feed/delete`. Sends a fresh `Idempotency-Key`. */
    suspend fun deletePostAsync(postId: String): Result<Unit> {
        // Each call gets its own key, omitted when null.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = TAG
        val operation = "deletePost"
        // The response decodes as a GatheringAck, whose content is dropped after the envelope
        // check.
        val result: Result<GatheringAck> = try {
            val client = this.client
            val url = route("/delete")
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                // Only the id is sent, wrapped in DeleteByIdRequest.
                setBody(DeleteByIdRequest(postId))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    // A blank 2xx body still fails here. A delete answered with an empty 200
                    // therefore reports empty_response, not success.
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(GatheringAck.serializer(), body)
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
        val ack: Result<GatheringAck> =
            result.failOnErrorEnvelope("FeedNetwork", "deletePost", { it.status }, { it.message })
        // The ack is reduced to Unit. Success requires a 2xx status, a decodable GatheringAck and
        // a passed envelope check, and every failure keeps its ApiError.
        return ack.map { Unit }
    }

    // ── Deprecated callback adapters ──────────────────────────────────────────────────────
    // The legacy callback surface. Each adapter launches its suspend twin on the callback scope
    // and passes the typed result to the callback collapsed to the legacy null / Boolean.

    @Deprecated(
        message = "Use getPostsAsync(query): Result",
        replaceWith = ReplaceWith("getPostsAsync(query)"),
    )
    /**
     * getOrNull turns every failure into null, so the ApiError kind never reaches the callback.
     * Because the decoded type is non-null, null always means failure.
     */
    fun getPosts(query: FeedQuery, onResult: (PostListResponse?) -> Unit) {
        scope.launch {
            val result = getPostsAsync(query)
            onResult(result.getOrNull())
        }
    }

    /**
     * This adapter applies the same null collapse. The suspend call still generates a fresh
     * Idempotency-Key on each invocation.
     */
    @Deprecated(
        message = "Use createPostAsync(request): Result",
        replaceWith = ReplaceWith("createPostAsync(request)"),
    )
    fun createPost(request: CreatePostRequest, onResult: (PostResponse?) -> Unit) {
        scope.launch {
            val result = createPostAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * This Boolean-only overload reports true on success even when the returned payload is null.
     */
    @Deprecated(
        message = "Use reactAsync(request): Result",
        replaceWith = ReplaceWith("reactAsync(request)"),
    )
    fun react(request: ReactToPostRequest, onResult: (Boolean) -> Unit) {
        scope.launch {
            val result = reactAsync(request)
            onResult(result.isSuccess)
        }
    }

    /**
     * Overload resolution picks this version by the callback's two parameters. A success with a
     * null payload reports (true, null), and any failure reports (false, null).
     */
    @Deprecated(
        message = "Use reactAsync(request): Result",
        replaceWith = ReplaceWith("reactAsync(request)"),
    )
    fun react(request: ReactToPostRequest, onResult: (Boolean, Post?) -> Unit) {
        scope.launch {
            val result = reactAsync(request)
            onResult(result.isSuccess, result.getOrNull())
        }
    }

    /**
     * A failure of any kind arrives as null; a success always carries the decoded CommentResponse.
     */
    @Deprecated(
        message = "Use commentAsync(request): Result",
        replaceWith = ReplaceWith("commentAsync(request)"),
    )
    fun comment(request: CommentOnPostRequest, onResult: (CommentResponse?) -> Unit) {
        scope.launch {
            val result = commentAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * Null means failure and never a successful answer, because a decoded CommentListResponse is
     * non-null.
     */
    @Deprecated(
        message = "Use getCommentsAsync(request): Result",
        replaceWith = ReplaceWith("getCommentsAsync(request)"),
    )
    fun getComments(request: GetCommentsRequest, onResult: (CommentListResponse?) -> Unit) {
        scope.launch {
            val result = getCommentsAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * The callback gets true only when deletePostAsync succeeded; false covers every failure kind
     * alike.
     */
    @Deprecated(
        message = "Use deletePostAsync(postId): Result",
        replaceWith = ReplaceWith("deletePostAsync(postId)"),
    )
    fun deletePost(postId: String, onResult: (Boolean) -> Unit) {
        scope.launch {
            val result = deletePostAsync(postId)
            onResult(result.isSuccess)
        }
    }

    /**
     * shared() needs Koin to be started with a FeedNetwork definition; otherwise Koin's get()
     * throws.
     */
    companion object {
        /**
         * This tag is used for logging only. failOnErrorEnvelope receives the literal
         * "FeedNetwork" separately.
         */
        private const val TAG = "FeedNetwork"

        /** Resolves the instance from the Koin root scope. */
        fun shared(): FeedNetwork = KoinPlatform.getKoin().get()
    }
}
