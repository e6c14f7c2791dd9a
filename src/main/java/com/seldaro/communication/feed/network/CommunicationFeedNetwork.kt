/*
 * Sends the feed's create, update, like, comment, delete and retrieval requests as JSON POSTs to
 * the endpoint that SeldaroConfig builds from "/api/feed/" and an action name, and turns each
 * reply into a typed response. The callback methods report through onResult, and every failure,
 * blank body or non-2xx status reaches it as null. The Async methods instead return a Result whose
 * failure carries an ApiError that separates HTTP, empty-body, decode, timeout and network errors.
 * Each call makes its own Idempotency-Key, takes seldaroClient and decodes with the inherited
 * decoder; the class holds no fields of its own. Coroutine cancellation is rethrown everywhere
 * instead of being reported as a result.
 */
package com.seldaro.communication.feed.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CommentFeedPostResponse
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostResponse
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostResponse
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsResponse
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedResponse
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

import org.koin.mp.KoinPlatform

/**
 * Implements ICommunicationFeedNetwork on top of BaseNetwork, which supplies decoder. The four
 * Async methods carry no override modifier, so they sit outside that interface, and they cover
 * only create, retrieve, like and comment.
 */
internal class CommunicationFeedNetwork : BaseNetwork(), ICommunicationFeedNetwork {
    /**
     * Calls onResult on every path that finishes normally: with the decoded response, or with null
     * when the body is blank, the status is not 2xx, or anything throws. On cancellation onResult
     * is not called at all.
     */
    override suspend fun createPost(
        request: CreateFeedPostRequest,
        onResult: (CreateFeedPostResponse?) -> Unit,
    ) {
        // The endpoint is resolved on every call rather than cached in the class.
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "create")
        // Stays null unless decoding succeeds. Because onResult(parsed) runs after the try, an
        // exception thrown by the callback on success reaches the caller instead of being logged
        // and turned into a null result.
        var parsed: CreateFeedPostResponse? = null
        try {
            // A new key is made per invocation, so calling the method again sends a different key;
            // only a resend of this same request would carry this one.
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read as text before the status is examined, so error replies are
            // fully read too.
            val text: String = response.bodyAsText()
            // Blank is tested before the status, so a 500 with an empty body is logged as a
            // blank-body warning rather than as an HTTP error; either way the caller gets null.
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "createPost: blank response body")
                onResult(null)
                return
            }
            // Any status outside 200..299 yields null and the error body is dropped, so a caller
            // cannot tell a 404 from a 500.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "createPost: HTTP " + response.status.value)
                onResult(null)
                return
            }
            // The nullable serializer lets a body of literal JSON null decode to null, which
            // reaches onResult the same way as a failure; malformed JSON throws and ends in the
            // catch below.
            parsed = decoder.decodeFromString(
                CreateFeedPostResponse.serializer().nullable,
                text,
            )
        } catch (t: Throwable) {
            // On the JVM this is the type behind coroutine cancellation, so rethrowing it keeps a
            // cancelled caller cancelled instead of handing it a null result.
            if (t is CancellationException) throw t
            // Catching Throwable folds I/O errors, timeouts and serialization errors alike into
            // null; only this log line keeps the cause.
            SeldaroLogger.e("CommunicationFeedNetwork", "createPost failed: " + t.message, t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Same flow as createPost against the update action, with the same blank-then-status order and
     * the same null on any failure.
     */
    override suspend fun update(
        request: UpdateFeedPostRequest,
        onResult: (UpdateFeedPostResponse?) -> Unit,
    ) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "update")
        var parsed: UpdateFeedPostResponse? = null
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text: String = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "update: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "update: HTTP " + response.status.value)
                onResult(null)
                return
            }
            // A successful update whose body is JSON null is reported exactly like a failed one.
            parsed = decoder.decodeFromString(
                UpdateFeedPostResponse.serializer().nullable,
                text,
            )
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("CommunicationFeedNetwork", "update failed: " + t.message, t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Reads comments through the retrieveComments action. Although it is a read, it uses the same
     * POST with an Idempotency-Key as the writes.
     */
    override suspend fun retrieveComments(
        request: RetrieveCommentsRequest,
        onResult: (RetrieveCommentsResponse?) -> Unit,
    ) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "retrieveComments")
        var parsed: RetrieveCommentsResponse? = null
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text: String = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "retrieveComments: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                // The status code appears only in the log; onResult still gets just null.
                SeldaroLogger.e("CommunicationFeedNetwork", "retrieveComments: HTTP " + response.status.value)
                onResult(null)
                return
            }
            parsed = decoder.decodeFromString(
                RetrieveCommentsResponse.serializer().nullable,
                text,
            )
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("CommunicationFeedNetwork", "retrieveComments failed: " + t.message, t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Feed retrieval through the retrieve action. retrieveAsync below sends the same request but
     * reports why it failed.
     */
    override suspend fun retrieve(
        request: RetrieveFeedRequest,
        onResult: (RetrieveFeedResponse?) -> Unit,
    ) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "retrieve")
        var parsed: RetrieveFeedResponse? = null
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text: String = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "retrieve: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "retrieve: HTTP " + response.status.value)
                onResult(null)
                return
            }
            parsed = decoder.decodeFromString(
                RetrieveFeedResponse.serializer().nullable,
                text,
            )
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("CommunicationFeedNetwork", "retrieve failed: " + t.message, t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Like through the like action; likePostAsync is the variant that reports errors.
     */
    override suspend fun likePost(
        request: LikeFeedPostRequest,
        onResult: (LikeFeedPostResponse?) -> Unit,
    ) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "like")
        var parsed: LikeFeedPostResponse? = null
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text: String = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "likePost: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "likePost: HTTP " + response.status.value)
                onResult(null)
                return
            }
            parsed = decoder.decodeFromString(
                LikeFeedPostResponse.serializer().nullable,
                text,
            )
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("CommunicationFeedNetwork", "likePost failed: " + t.message, t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Comment through the comment action, with the same null-on-failure reporting as the other
     * callback methods.
     */
    override suspend fun commentOnPost(
        request: CommentFeedPostRequest,
        onResult: (CommentFeedPostResponse?) -> Unit,
    ) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "comment")
        var parsed: CommentFeedPostResponse? = null
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text: String = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "commentOnPost: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "commentOnPost: HTTP " + response.status.value)
                onResult(null)
                return
            }
            parsed = decoder.decodeFromString(
                CommentFeedPostResponse.serializer().nullable,
                text,
            )
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("CommunicationFeedNetwork", "commentOnPost failed: " + t.message, t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Unlike the other callback methods, a 2xx reply whose body fails to decode still reports a
     * non-null default DeleteFeedPostResponse. Blank bodies, non-2xx statuses and thrown errors
     * still report null.
     */
    override suspend fun delete(
        request: DeleteFeedPostRequest,
        onResult: (DeleteFeedPostResponse?) -> Unit,
    ) {
        val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "delete")
        var parsed: DeleteFeedPostResponse? = null
        try {
            val idempotencyKey: String = IdempotencyKey.fresh()
            val client: HttpClient = seldaroClient
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text: String = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w("CommunicationFeedNetwork", "delete: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommunicationFeedNetwork", "delete: HTTP " + response.status.value)
                onResult(null)
                return
            }
            // runCatching turns a decode exception into null here, so that exception never reaches
            // the outer catch and is not logged.
            parsed = runCatching {
                decoder.decodeFromString(
                    DeleteFeedPostResponse.serializer(), text,
                )
            }.getOrNull()
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("CommunicationFeedNetwork", "delete failed: " + t.message, t)
            onResult(null)
            return
        }
        // Example: a 200 reply whose body is null or not valid JSON fails the non-nullable decode,
        // so parsed stays null and the caller receives DeleteFeedPostResponse() built with its
        // defaults.
        onResult(parsed ?: DeleteFeedPostResponse())
    }

    /**
     * Result-returning form of createPost. Success holds the decoded body; failure holds an
     * ApiError, or whatever readCappedResponseBody failed with, passed on unchanged.
     */
    suspend fun createPostAsync(request: CreateFeedPostRequest): Result<CreateFeedPostResponse> {
        val tag = "CommunicationFeedNetwork"
        val op = "createPost"
        // Made before the try; it is still new on every call, like in the callback methods.
        val idempotencyKey: String = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client: HttpClient = seldaroClient
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "create")
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once so the same code goes into the HTTP, empty-body and decode errors
            // below.
            val statusValue: Int = response.status.value
            // The body goes through readCappedResponseBody rather than bodyAsText. getOrElse is
            // inline, so this return leaves createPostAsync itself with the read failure.
            val text = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            // Status is checked before blankness here, the reverse of the callback methods. A 503
            // with an empty body therefore becomes apiErrorForErrorBody(503, "") rather than an
            // empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusValue)")
                return Result.failure(apiErrorForErrorBody(statusValue, text))
            }
            // Only a 2xx reply gets here. A blank body, for example under a 204, becomes
            // ApiError.Server with code empty_response and that status.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusValue),
                )
            }
            // This inner try limits the decode_error result to parsing; failures in sending or
            // reading fall to the outer catches.
            try {
                val decoded: CreateFeedPostResponse = json.decodeFromString(
                    CreateFeedPostResponse.serializer(),
                    text,
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (de: Exception) {
                // The HTTP status was 2xx, so the server accepted the request even though its
                // reply is reported as a Server failure.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: " + de.message, de)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: " + de.message,
                        statusValue,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the other branches because the final Throwable catch would
            // otherwise swallow cancellation.
            throw e
        } catch (re: ResponseException) {
            // Ktor raises ResponseException for error statuses when the client validates
            // responses; the mapping is left to apiErrorForResponseException, and this branch logs
            // nothing itself.
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (toe: HttpRequestTimeoutException) {
            // In Ktor, HttpRequestTimeoutException is an IOException subtype, so this branch must
            // stay above the IOException one or timeouts would be reported as network_error.
            SeldaroLogger.e(tag, "$op timed out: " + toe.message, toe)
            Result.failure(
                ApiError.Timeout(cause = toe, message = (toe.message ?: "Request timed out")),
            )
        } catch (io: IOException) {
            // Connection and other I/O failures become ApiError.Network with code network_error; a
            // null message falls back to a fixed text.
            SeldaroLogger.e(tag, "$op I/O error: " + io.message, io)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (io.message ?: "Network I/O error"),
                    io,
                ),
            )
        } catch (t: Throwable) {
            // Every other throwable, including unexpected runtime errors, is also labelled
            // network_error, so that code alone does not prove a connectivity problem.
            SeldaroLogger.e(tag, "$op failed: " + t.message, t)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (t.message ?: "Network request failed"),
                    t,
                ),
            )
        }
    }

    /**
     * Same steps and error mapping as createPostAsync against the retrieve action, for callers
     * that must tell an empty or undecodable feed reply from a transport failure.
     */
    suspend fun retrieveAsync(request: RetrieveFeedRequest): Result<RetrieveFeedResponse> {
        val tag = "CommunicationFeedNetwork"
        val op = "retrieve"
        val idempotencyKey: String = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client: HttpClient = seldaroClient
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "retrieve")
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusValue: Int = response.status.value
            // A failed capped read returns at once, before the status is even looked at.
            val text = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusValue)")
                return Result.failure(apiErrorForErrorBody(statusValue, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusValue),
                )
            }
            try {
                // A body of literal null fails here as decode_error because the serializer is
                // non-nullable, whereas retrieve passes null to its callback.
                val decoded: RetrieveFeedResponse = json.decodeFromString(
                    RetrieveFeedResponse.serializer(),
                    text,
                )
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (de: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: " + de.message, de)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: " + de.message,
                        statusValue,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (toe: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: " + toe.message, toe)
            Result.failure(
                ApiError.Timeout(cause = toe, message = (toe.message ?: "Request timed out")),
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: " + io.message, io)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (io.message ?: "Network I/O error"),
                    io,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: " + t.message, t)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (t.message ?: "Network request failed"),
                    t,
                ),
            )
        }
    }

    /**
     * Same steps for the like action. Because the key is made per call, retrying a failed like
     * with a second call sends a different Idempotency-Key.
     */
    suspend fun likePostAsync(request: LikeFeedPostRequest): Result<LikeFeedPostResponse> {
        val tag = "CommunicationFeedNetwork"
        val op = "likePost"
        val idempotencyKey: String = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client: HttpClient = seldaroClient
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "like")
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusValue: Int = response.status.value
            val text = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusValue)")
                return Result.failure(apiErrorForErrorBody(statusValue, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusValue),
                )
            }
            try {
                val decoded: LikeFeedPostResponse = json.decodeFromString(
                    LikeFeedPostResponse.serializer(),
                    text,
                )
                SeldaroLogger.d(tag, "$op: success")
                // The decoded response is returned as it is; nothing in it is checked here.
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (de: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: " + de.message, de)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: " + de.message,
                        statusValue,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (toe: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: " + toe.message, toe)
            Result.failure(
                ApiError.Timeout(cause = toe, message = (toe.message ?: "Request timed out")),
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: " + io.message, io)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (io.message ?: "Network I/O error"),
                    io,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: " + t.message, t)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (t.message ?: "Network request failed"),
                    t,
                ),
            )
        }
    }

    /**
     * Same steps for the comment action. The request is sent once, and failures are returned,
     * never retried, in this method.
     */
    suspend fun commentOnPostAsync(request: CommentFeedPostRequest): Result<CommentFeedPostResponse> {
        val tag = "CommunicationFeedNetwork"
        val op = "commentOnPost"
        val idempotencyKey: String = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client: HttpClient = seldaroClient
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/feed/", "comment")
            val response: HttpResponse = client.post(url) {
                this.contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusValue: Int = response.status.value
            val text = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusValue)")
                return Result.failure(apiErrorForErrorBody(statusValue, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusValue),
                )
            }
            try {
                val decoded: CommentFeedPostResponse = json.decodeFromString(
                    CommentFeedPostResponse.serializer(),
                    text,
                )
                SeldaroLogger.d(tag, "$op: success")
                // Only a 2xx reply with a non-blank, decodable body reaches this success value.
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (de: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: " + de.message, de)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: " + de.message,
                        statusValue,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (toe: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: " + toe.message, toe)
            Result.failure(
                ApiError.Timeout(cause = toe, message = (toe.message ?: "Request timed out")),
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: " + io.message, io)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (io.message ?: "Network I/O error"),
                    io,
                ),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: " + t.message, t)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    (t.message ?: "Network request failed"),
                    t,
                ),
            )
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container. Koin throws if no
         * CommunicationFeedNetwork definition is registered, and whether calls share one instance
         * depends on that definition.
         */
        fun shared(): CommunicationFeedNetwork {
            return KoinPlatform.getKoin().get()
        }
    }
}
