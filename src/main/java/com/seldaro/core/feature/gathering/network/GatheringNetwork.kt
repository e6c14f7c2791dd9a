/*
 * Wraps the gathering REST endpoints in suspend calls that each POST to a route under
 * /api/gathering and return a Kotlin Result. Every call follows the same path. It resolves the
 * client and URL and sends the request; create, update, join, delete and the two co-organizer
 * calls also attach an Idempotency-Key from IdempotencyKey.fresh(). It then reads the body through
 * a size-capped reader and branches on read failure, HTTP status, blank text and JSON decoding,
 * while thrown exceptions are mapped to Timeout or Network ApiErrors. Decoded successes go through
 * failOnErrorEnvelope, which receives accessors for the response's status and message, and
 * CancellationException is rethrown everywhere instead of becoming a failure. Deprecated callback
 * wrappers launch the suspend calls on a shared scope and reduce the Result to a nullable value or
 * a Boolean.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.url
import kotlinx.serialization.decodeFromString
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

/**
 * All fields are vals set at construction, so concurrent calls on one instance share only the JSON
 * configuration, the callback scope and the chosen HttpClient.
 */
class GatheringNetwork {
    /**
     * Shared AppJson configuration used for every manual decode. Bodies are read as text and
     * decoded here rather than by the client, so a 2xx body that does not match the schema becomes
     * a decode_error failure instead of an exception escaping the call.
     */
    private val json: Json = AppJson.json
    /**
     * Used only by the deprecated callback wrappers below to launch the suspend calls; the suspend
     * API never touches it.
     */
    private val scope: CoroutineScope = gatheringCallbackScope("GatheringNetwork")
    /**
     * Null when the no-argument constructor is used, in which case getClient falls back to
     * seldaroClient on every request.
     */
    private val injectedClient: HttpClient?

    constructor() {
        // No client is stored here, so every request from this instance goes through the shared
        // seldaroClient.
        injectedClient = null
    }

    constructor(client: HttpClient) {
        // Once stored, this client replaces seldaroClient for every request this instance makes,
        // including those started by the deprecated wrappers.
        injectedClient = client
    }

    /**
     * TAG labels log lines and is passed to the body reader and error mappers. shared() asks
     * Koin's global container for a GatheringNetwork definition, so Koin must already be started
     * with one registered, or get throws instead of returning.
     */
    companion object {
        private const val TAG = "GatheringNetwork"

        /** Shared instance resolved from the Koin root scope. */
        fun shared(): GatheringNetwork = KoinPlatform.getKoin().get<GatheringNetwork>()
    }

    /**
     * An injected client takes precedence; otherwise the shared seldaroClient is used.
     */
    private fun getClient(): HttpClient {
        // The field is a val, so this local holds the same value the elvis below tests.
        val client = injectedClient
        return client ?: seldaroClient
    }

    /**
     * Passes the /api/gathering base and the per-call route to SeldaroConfig.shared() and uses the
     * returned string as the request URL. The lookup is made on each request rather than cached in
     * a field, so whatever the configuration returns at call time is used.
     */
    private fun route(route: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering", route)

    /**
     * Creates a gathering. A fresh idempotency key is generated per invocation, so calling
     * createAsync again sends a different key rather than replaying the first one. The labelled
     * run block lets each check exit early with its own Result, and whatever it yields still
     * reaches the envelope check on the last line.
     */
    suspend fun createAsync(request: CreateGatheringRequest): Result<GatheringResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val op = "create"
        val result: Result<GatheringResponse> = try {
            // run with the attempt label makes the block an expression. Each return@attempt
            // supplies the value of the try, rather than leaving createAsync, so those early
            // results still pass through failOnErrorEnvelope below.
            run attempt@{
                val client = getClient()
                val url = route("/create")

                // The method is set explicitly on a generic request builder. The JSON content type
                // is declared before setBody so the request object is handed to the client for
                // serialization under that type.
                val httpResponse = client.request(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    idempotencyKey?.let { header("Idempotency-Key", it) }
                    setBody(request)
                }
                // Captured before the body is read, so every later branch, including a decode
                // failure on a 2xx, reports the actual HTTP code.
                val status = httpResponse.status.value
                // A failed body read is passed on as it is.
                val responseBody = httpResponse.readCappedResponseBody(TAG, op)
                    .getOrElse { return@attempt Result.failure(it) }
                // The body is read before the status is tested, so an error status comes with its
                // text to apiErrorForErrorBody. For example, a 409 with a JSON error body becomes
                // apiErrorForErrorBody(409, body). If the read itself failed, that failure wins
                // even for an error status.
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, responseBody))
                }
                // Reached only for 2xx. isBlank treats whitespace-only text as empty, so a 200
                // whose body is just spaces yields ApiError.Server("empty_response", ..., 200)
                // rather than a decode error.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return@attempt Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                // Decoding gets its own try so a schema mismatch on a 2xx is reported as
                // decode_error with the status. For example, a 200 with an HTML page fails here
                // and gives ApiError.Server("decode_error", "Response could not be decoded: ...",
                // 200). A null exception message is rendered by the template as the text null.
                val decoded = try {
                    json.decodeFromString(GatheringResponse.serializer(), responseBody)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    return@attempt Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            }
        } catch (e: CancellationException) {
            // Clauses run from specific to general: cancellation first, then ResponseException,
            // which the client throws when it validates statuses itself. Timeout comes before
            // IOException because Ktor's HttpRequestTimeoutException extends IOException and would
            // otherwise be reported as network_error.
            throw e
        } catch (e: ResponseException) {
            // Unlike the clauses below, this one does not log directly; TAG and op are handed to
            // the mapper with the exception.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            // A null exception message falls back to fixed text, so the ApiError message here is
            // never null.
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Catch-all for anything else thrown while sending or reading. It is reported under
            // the same network_error code as an I/O failure and differs only in the fallback
            // message.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
        // Applied to whichever Result the try produced, success or failure, with accessors for the
        // decoded response's status and message fields.
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message })
    }

    /**
     * Network client for the gathering endpoints.
     */

    /**
     * Update a gathering.
     *
     * POST to the `/update` route.
     *
     * @param request the update payload
     * @return the decoded [GatheringResponse], or a failure carrying an [ApiError]
     */
    public suspend fun updateAsync(request: UpdateGatheringRequest): Result<GatheringResponse> {
        // Fresh Idempotency-Key for this mutating call.
        val idempotencyKey = IdempotencyKey.fresh()
        // Same checks as createAsync, but the body Result is unpacked with fold: onSuccess handles
        // status, blank and decode, and onFailure passes the read failure through unchanged. The
        // value of the whole try expression, not an early return, is what failOnErrorEnvelope
        // receives.
        return try {
            val response: HttpResponse = getClient().post(route("/update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body read so both the error and decode branches can report it.
            val status = response.status.value
            // Bounded body read; a failed read is passed on as the call's failure.
            val body = response.readCappedResponseBody("GatheringNetwork", "update")

            // Because the status test sits inside onSuccess, a non-2xx response whose body could
            // not be read returns the read failure, not an HTTP error.
            body.fold(
                onSuccess = { raw ->
                    if (response.status.isSuccess()) {
                        // Only reached for 2xx; whitespace-only text counts as blank and is
                        // reported with the real status code.
                        if (raw.isBlank()) {
                            SeldaroLogger.e("GatheringNetwork", "update: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    httpCode = status,
                                )
                            )
                        } else {
                            // This local try turns decode errors into a Result, so the outer catch
                            // clauses never see them.
                            try {
                                val decoded = json.decodeFromString(GatheringResponse.serializer(), raw)
                                SeldaroLogger.d("GatheringNetwork", "update: success")
                                Result.success(decoded)
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (e: Exception) {
                                SeldaroLogger.e("GatheringNetwork", "update: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpCode = status,
                                    )
                                )
                            }
                        }
                    } else {
                        // HTTP error — the (capped) body is used to extract the server code/message.
                        SeldaroLogger.e("GatheringNetwork", "update: HTTP error ($status)")
                        // Non-2xx with a readable body: the status and the capped text go to the
                        // shared error-body mapper.
                        Result.failure(apiErrorForErrorBody(status, raw))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Same mapper as in createAsync, called in extension form with this call's tag and
            // operation name.
            Result.failure(e.apiErrorForResponseException("GatheringNetwork", "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "update timed out: ${e.message}", e)
            // Named arguments only reorder the parameters; the result matches the Timeout built in
            // the other calls.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e("GatheringNetwork", "update I/O error: ${e.message}", e)
            // I/O failures that are not timeouts land here, because the timeout clause above is
            // tested first.
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (t: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "update failed: ${t.message}", t)
            Result.failure(ApiError.Network(code = "network_error", cause = t, message = t.message ?: "Network request failed"))
        }
            .failOnErrorEnvelope(
                "GatheringNetwork",
                "update",
                { it.status },
                { it.message },
            )
    }


    /**
     * Fetches one gathering by id. The id travels in a RetrieveByIdRequest body, not in the URL,
     * and no idempotency header is sent.
     */
    public suspend fun retrieveAsync(gatheringId: String): Result<GatheringResponse> {
        val tag = "GatheringNetwork"
        val op = "retrieve"
        val result: Result<GatheringResponse> = try {
            val client = getClient()
            val endpoint = route("/retrieve")
            // gatheringId is not checked here, so an empty or unknown id still produces a request
            // and the server's answer decides the outcome.
            val request = RetrieveByIdRequest(gatheringId)
            // The endpoint is applied with url() inside the builder instead of being passed as the
            // first argument to post.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Read before the body so the HTTP-error, blank and decode branches all carry the real
            // code.
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            // exceptionOrNull is tested first, so the getOrThrow in the else branch only ever runs
            // on a successful read and cannot throw there.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Checks run in a fixed order: read failure, then non-2xx, then blank, then
                // decode. A 500 with an empty body is therefore mapped by apiErrorForErrorBody,
                // not reported as empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // Decoding is explicit from text with the generated serializer, so a body
                        // that matches no schema becomes a Result here instead of escaping.
                        val decoded = json.decodeFromString(GatheringResponse.serializer(), body)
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
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The function form of the ResponseException mapper; it receives the exception first,
            // then the tag and operation.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Timeout is matched before the IOException clause below, since Ktor's timeout
            // exception is itself an IOException.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Turns a successful response that carries an error envelope into a failure.
        return result.failOnErrorEnvelope("GatheringNetwork", "retrieve", { it.status }, { it.message })
    }


  /** Lists the gatherings you organize. */
  public suspend fun myOrganizingAsync(): Result<GatheringListResponse> {
    // Takes no parameters and sends no body, only a JSON content type, so nothing caller-supplied
    // goes into this request. The try expression is chained straight into failOnErrorEnvelope
    // instead of being stored first.
    val action: String = "myOrganizing"
    val tag: String = "GatheringNetwork"
    return try {
      val client: HttpClient = getClient()
      val requestUrl: String = route("/my/organizing")
      val response: HttpResponse = client.post(requestUrl) {
        contentType(ContentType.Application.Json)
      }
      val statusCode: Int = response.status.value
      // Returns a Result<String>; a failed or over-limit read surfaces as its exception and is
      // passed on unchanged.
      val bodyResult: Result<String> = readCappedResponseBody(response, tag, action)
      val bodyFailure = bodyResult.exceptionOrNull()
      if (bodyFailure != null) {
        Result.failure(bodyFailure)
      } else {
        val text: String = bodyResult.getOrThrow()
        // Status is tested only after a successful read; non-2xx text goes to the error-body
        // mapper with the numeric code.
        if (!response.status.isSuccess()) {
          SeldaroLogger.e(tag, "${action}: HTTP error ($statusCode)")
          // The explicit type argument pins this branch's Result to GatheringListResponse,
          // matching the decode branch below.
          Result.failure<GatheringListResponse>(apiErrorForErrorBody(statusCode, text))
        } else if (text.isBlank()) {
          SeldaroLogger.e(tag, "${action}: blank response body")
          Result.failure(com.seldaro.core.error.ApiError.Server("empty_response", "Server returned empty response", statusCode))
        } else {
          try {
            // Decodes into the list wrapper type instead of GatheringResponse, so a
            // single-gathering body would fail here as decode_error.
            val decoded: GatheringListResponse = json.decodeFromString(GatheringListResponse.serializer(), text)
            SeldaroLogger.d(tag, "${action}: success")
            Result.success(decoded)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            SeldaroLogger.e(tag, "${action}: 2xx body failed to decode: ${e.message}", e)
            Result.failure(com.seldaro.core.error.ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
          }
        }
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      // Only reached when the client throws for a status itself; statuses it returns normally are
      // handled by the branch above.
      Result.failure(apiErrorForResponseException(e, tag, action))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
      Result.failure(com.seldaro.core.error.ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
      Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(tag, "${action} failed: ${e.message}", e)
      // Fully qualified ApiError is the same class imported at the top; the mapping matches the
      // other calls.
      Result.failure(com.seldaro.core.error.ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }.failOnErrorEnvelope(
      "GatheringNetwork",
      "myOrganizing",
      { it.status },
      { it.message },
    )
  }


    /**
     * Loads the gatherings the current user attends — `POST /my/attending`.
     *
     * @return `Result.success(GatheringListResponse)` on success, or
     *   `Result.failure(...)` on a transport or server error.
     */
    suspend fun myAttendingAsync(): Result<GatheringListResponse> {
        // Mirrors myOrganizingAsync against /my/attending. Decoding uses the reified
        // decodeFromString<T> form, which resolves the serializer for GatheringListResponse from
        // the type argument.
        val result: Result<GatheringListResponse> = try {
            val response = getClient().post(route("/my/attending")) {
                contentType(ContentType.Application.Json)
            }
            val statusCode = response.status.value
            // Reads the body with a size cap; a failed read is returned unchanged.
            val bodyResult = response.readCappedResponseBody("GatheringNetwork", "myAttending")
            // The read failure is pulled out first, so the later getOrThrow cannot throw.
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val bodyText = bodyResult.getOrThrow()
                // Non-2xx goes to the error-body mapper with the text; for example, a 401 with a
                // JSON body becomes apiErrorForErrorBody(401, bodyText).
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("GatheringNetwork", "myAttending: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                } else if (bodyText.isBlank()) {
                    SeldaroLogger.e("GatheringNetwork", "myAttending: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                } else {
                    try {
                        // The reified call needs the kotlinx.serialization decodeFromString import
                        // at the top to resolve.
                        val decoded = json.decodeFromString<GatheringListResponse>(bodyText)
                        SeldaroLogger.d("GatheringNetwork", "myAttending: success")
                        Result.success(decoded)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        SeldaroLogger.e("GatheringNetwork", "myAttending: 2xx body failed to decode: ${cause.message}", cause)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${cause.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ResponseException) {
            // Extension form of the mapper; the translated ApiError becomes the failure with no
            // separate log line here.
            val translated = failure.apiErrorForResponseException("GatheringNetwork", "myAttending")
            Result.failure(translated)
        } catch (failure: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "myAttending timed out: ${failure.message}", failure)
            Result.failure(ApiError.Timeout(message = failure.message ?: "Request timed out", cause = failure))
        } catch (failure: IOException) {
            SeldaroLogger.e("GatheringNetwork", "myAttending I/O error: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network I/O error", failure))
        } catch (failure: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "myAttending failed: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network request failed", failure))
        }
        // The envelope check sees every outcome of the try: decoded success, HTTP error, blank,
        // decode or transport failure.
        return result.failOnErrorEnvelope(
            "GatheringNetwork",
            "myAttending",
            { it.status },
            { it.message }
        )
    }

    /**
     * Thin Gathering API client.
     */

    /**
     * Posts a join request.
     *
     * Reads the body as bounded plain text first, then decodes manually so that ANY decode failure
     * (a 2xx body that doesn't match the schema) becomes a reported `Result.failure` instead of
     * crashing.
     *
     * Cancellation hygiene: `CancellationException` is explicitly rethrown before the generic
     * `Throwable` catch so structured concurrency is preserved — if the calling coroutine is
     * cancelled during a request, the cancellation must propagate rather than being swallowed and
     * surfaced as a `Result.failure`.
     */
    suspend fun joinAsync(request: JoinGatheringRequest): Result<GatheringResponse> {
        // Unlike the other calls, this one exits with non-local return statements.
        // failOnErrorEnvelope is applied only to the decoded success inside the decode try, so
        // read failures, HTTP errors, blank bodies and transport exceptions are returned without
        // passing through it.
        val normalizedKey = IdempotencyKey.fresh()
        val op = "join"
        try {
            // The header is added only when the fresh key is non-null, then the join request is
            // serialized as the JSON body.
            val response = getClient().post(route("/join")) {
                contentType(ContentType.Application.Json)
                if (normalizedKey != null) header("Idempotency-Key", normalizedKey)
                setBody(request)
            }
            // Captured before the body read so the HTTP-error, blank and decode branches can all
            // report it.
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves joinAsync itself with
            // the read failure, skipping every later check.
            val text = response.readCappedResponseBody(
                "GatheringNetwork", op,
            ).getOrElse { return Result.failure(it) }
            // An error status returns immediately with the mapped body; a 403 with a readable
            // body, for example, becomes apiErrorForErrorBody(403, text).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("GatheringNetwork", "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Only reached for 2xx; whitespace-only text counts as blank.
            if (text.isBlank()) {
                SeldaroLogger.e("GatheringNetwork", "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                )
            }
            return try {
                val resp = json.decodeFromString(GatheringResponse.serializer(), text)
                SeldaroLogger.d("GatheringNetwork", "$op: success")
                // The envelope check is chained here so only a decoded response is tested for an
                // error envelope before it is returned.
                Result.success(resp).failOnErrorEnvelope("GatheringNetwork", op, { it.status }, { it.message })
            } catch (ce: CancellationException) {
                // Rethrown before the Exception clause so a cancelled join unwinds instead of
                // becoming decode_error.
                throw ce
            } catch (t: Exception) {
                SeldaroLogger.e("GatheringNetwork", "$op: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This and the clauses below return directly, so a transport failure from join is
            // never passed to failOnErrorEnvelope.
            return Result.failure(e.apiErrorForResponseException("GatheringNetwork", op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e("GatheringNetwork", "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "$op failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }


    /**
     * Posts the id in the same RetrieveByIdRequest type that retrieveAsync uses, but to /stats,
     * and decodes a GatheringStatsResponse. A when expression orders the checks, so a non-2xx
     * never reaches the blank or decode branches.
     */
    public suspend fun statsAsync(gatheringId: String): Result<GatheringStatsResponse> {
        val tag = "GatheringNetwork"
        val operation = "stats"
        val result: Result<GatheringStatsResponse> = try {
            val client = getClient()
            val endpoint = route("/stats")
            val request = RetrieveByIdRequest(gatheringId)
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // The body is read for every status; a read failure is returned as the Result before
            // the status is looked at.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // The first matching branch wins: for example, a 404 with an empty body is an HTTP
                // error, while a 200 with an empty body is empty_response.
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        // The reified decode into the stats type; any mismatch becomes
                        // decode_error carrying the status.
                        val decoded = json.decodeFromString<GatheringStatsResponse>(body)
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
        // Success and failure alike go through the envelope check with the stats response's status
        // and message accessors.
        return result.failOnErrorEnvelope("GatheringNetwork", "stats", { it.status }, { it.message })
    }


    /**
     * Requests deletion of the gathering with the given id.
     */
    suspend fun deleteAsync(gatheringId: String): Result<Unit> {
        // Deletes by id. The 2xx body is decoded as GatheringAck, kept through the envelope check,
        // then mapped to Unit, so callers learn only success or the ApiError. For example, a 200
        // with a decodable ack that passes the check gives Result.success(Unit), which the
        // deprecated delete wrapper reports as true.
        val requestId = IdempotencyKey.fresh()
        val tag = "GatheringNetwork"
        val op = "delete"
        val result: Result<GatheringAck> = try {
            val client = getClient()
            val url = route("/delete")
            // The body uses DeleteByIdRequest with a named id, a different request type from the
            // one retrieve and stats send.
            val request = DeleteByIdRequest(id = gatheringId)

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                // The key generated at the top of this call is attached here; repeating
                // deleteAsync produces a new key.
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            // Kept as an Int so each failure branch can attach the HTTP code to its ApiError.
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val readError = bodyResult.exceptionOrNull()

            // A failed capped read ends the call with that failure before the status is tested.
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()

                // Non-2xx responses are mapped from the body text even when an ack would also have
                // been decodable.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                    Result.failure(apiErrorForErrorBody(code, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = code,
                        ),
                    )
                } else {
                    try {
                        // Decoded as an ack, not a gathering; the decoded value is only needed for
                        // the envelope check before map discards it.
                        val ack = json.decodeFromString(GatheringAck.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(ack)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = code,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Structured concurrency: a cancelled caller must never observe a
            // Result — let the cancellation unwind the coroutine.
            throw e
        } catch (e: ResponseException) {
            // Extension form of the ResponseException mapper, with this call's tag and operation.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // A null timeout message falls back to fixed text, so the ApiError always has a
            // message.
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Everything not matched above is reported under network_error with the original
            // throwable as its cause.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }

        // A successful response can still carry an error envelope; convert
        // those to a failed Result before returning.
        return result
            .failOnErrorEnvelope(tag, op, { it.status }, { it.message })
            .map { Unit }
    }


    /**
     * Looks up a gathering by the slug sent in GetBySlugRequest, with no idempotency header.
     * Messages are built by string concatenation, which renders a null exception message as null,
     * for example "getBySlug failed: null".
     */
    suspend fun getBySlugAsync(slug: String): Result<GatheringResponse> {
        val result: Result<GatheringResponse> = try {
            val client = getClient()
            val response: HttpResponse = client.post(route("/slug")) {
                contentType(ContentType.Application.Json)
                setBody(GetBySlugRequest(slug))
            }
            // Taken before the body read so every failure branch can report the HTTP code.
            val status = response.status.value
            // The body is read with a size cap; a failed read is passed on as the result.
            val bodyResult = readCappedResponseBody(response, "GatheringNetwork", "getBySlug")
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Read failure is handled first, then status, then blank, then decode, in the same
                // order as the other lookups.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("GatheringNetwork", "getBySlug: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e("GatheringNetwork", "getBySlug: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // Reified decode into GatheringResponse; a body that does not match
                        // becomes decode_error with the status.
                        val decoded = json.decodeFromString<GatheringResponse>(body)
                        SeldaroLogger.d("GatheringNetwork", "getBySlug: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e("GatheringNetwork", "getBySlug: 2xx body failed to decode: " + e.message, e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: " + e.message, status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // All four operation and tag labels here are literals; the mapper receives them with
            // the exception.
            Result.failure(apiErrorForResponseException(e, "GatheringNetwork", "getBySlug"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "getBySlug timed out: " + e.message, e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("GatheringNetwork", "getBySlug I/O error: " + e.message, e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "getBySlug failed: " + e.message, e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check runs on every outcome of the try, just as it does in retrieveAsync.
        return result.failOnErrorEnvelope(
            "GatheringNetwork",
            "getBySlug",
            { it.status },
            { it.message }
        )
    }

    /**
     * Client for the gathering JSON endpoints. Every call maps failures to [ApiError] inside a [Result].
     */

    suspend fun previewAsync(joinCode: String): Result<WeddingPreviewResponse> {
        // Sends the join code wrapped in GatheringPreviewRequest to /preview and decodes a
        // WeddingPreviewResponse. No idempotency header is attached.
        val tag = "GatheringNetwork"
        val operation = "preview"
        val result: Result<WeddingPreviewResponse> = try {
            val path = route("/preview")
            val response = getClient().post(path) {
                contentType(ContentType.Application.Json)
                setBody(GatheringPreviewRequest(joinCode))
            }
            val status = response.status.value
            // A read failure is returned as it is, before the status or blank checks.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                // A non-2xx status takes priority over an empty body, so the error-body mapper
                // also sees blank text.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        // Decodes with the explicit serializer; any exception other than
                        // cancellation becomes decode_error with the status.
                        val dto = json.decodeFromString(WeddingPreviewResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(dto)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client itself throws on a status; otherwise the status branch
            // above handles it.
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
        // The preview DTO's status and message accessors are passed to the envelope check.
        return result.failOnErrorEnvelope("GatheringNetwork", "preview", { it.status }, { it.message })
    }


    /**
     * Invite a co-organizer. Posts the request with a fresh idempotency key and maps the
     * outcome to a [Result]; failures carry a [com.seldaro.core.error.ApiError].
     */
    suspend fun inviteCoOrganizerAsync(request: InviteCoOrganizerRequest): Result<GatheringResponse> {
        // Uses the same fold layout as updateAsync, with the 2xx case tested first inside
        // onSuccess and the error-status case in the else branch. The idempotency header is sent
        // only when the key is non-null.
        val key = IdempotencyKey.fresh()
        val result: Result<GatheringResponse> = try {
            val client = getClient()
            // Path is resolved against the client's base route.
            val url = route("/coorganizers/invite")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                if (key != null) {
                    header("Idempotency-Key", key)
                }
                setBody(request)
            }
            val status = response.status.value
            // fold returns the branch's Result directly as the value of the try; onFailure passes
            // a failed read on unchanged.
            readCappedResponseBody(response, "GatheringNetwork", "inviteCoOrganizer").fold(
                onSuccess = { body ->
                    if (response.status.isSuccess()) {
                        // A whitespace-only 2xx body becomes empty_response carrying the status.
                        if (body.isBlank()) {
                            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        } else {
                            try {
                                // Reified decode into GatheringResponse, which is the type this
                                // call's Result carries.
                                val decoded = json.decodeFromString<GatheringResponse>(body)
                                SeldaroLogger.d("GatheringNetwork", "inviteCoOrganizer: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(
                                    "GatheringNetwork",
                                    "inviteCoOrganizer: 2xx body failed to decode: ${e.message}",
                                    e,
                                )
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status,
                                    )
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer: HTTP error ($status)")
                        // A non-2xx status maps through the error-body mapper using the text that
                        // was read.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "GatheringNetwork", "inviteCoOrganizer"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "inviteCoOrganizer failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // All outcomes, including read failures passed through by fold, reach the envelope check.
        return result.failOnErrorEnvelope(
            "GatheringNetwork",
            "inviteCoOrganizer",
            { it.status },
            { it.message },
        )
    }


    // Posts the request and maps every outcome (HTTP error, blank or undecodable body,
    // timeout, I/O or other failure) to a Result carrying an ApiError.
    suspend fun removeCoOrganizerAsync(request: RemoveCoOrganizerRequest): Result<GatheringResponse> {
        // Combines the fold from updateAsync with a when whose first branch tests the status. Log
        // lines use the companion TAG, which holds the same text as the literals the other calls
        // use.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "removeCoOrganizer"
        val result: Result<GatheringResponse> = try {
            val response = getClient().post(route("/coorganizers/remove")) {
                contentType(ContentType.Application.Json)
                // The header is attached only for a non-null key, as in joinAsync and
                // inviteCoOrganizerAsync.
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(request)
            }
            val status = response.status.value
            // A read failure is passed on by onFailure, so an error status with an unreadable body
            // surfaces as that read failure.
            response.readCappedResponseBody(TAG, operation).fold(
                onSuccess = { text ->
                    when {
                        // Tested first, so a 4xx or 5xx never reaches the blank or decode
                        // branches.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, text))
                        }
                        text.isBlank() -> {
                            SeldaroLogger.e(TAG, "$operation: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        }
                        else -> try {
                            // Decodes the updated gathering; a mismatch becomes decode_error with
                            // the status.
                            val decoded = json.decodeFromString<GatheringResponse>(text)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // TAG and the operation name label the envelope check exactly as they label the logs
        // above.
        return result.failOnErrorEnvelope(TAG, operation, { it.status }, { it.message })
    }

    /**
     * Deprecated callback-style wrappers that start each gathering call on the scope
     * and pass the outcome to a caller-supplied callback.
     */

    // ──────────────────────────────────────────────────────────
    // DEPRECATED — use Async (suspend) versions
    // ──────────────────────────────────────────────────────────

    @Deprecated("Use createAsync(request): Result", ReplaceWith("createAsync(request)"))
    fun create(request: CreateGatheringRequest, onResult: (GatheringResponse?) -> Unit) {
        // Each wrapper returns at once and hands the callback getOrNull(), so every failure,
        // whatever its ApiError, reaches the caller as null. Calls made back to back run as
        // separate coroutines, so their callbacks can arrive in either order. If scope is
        // cancelled mid-request, the rethrown CancellationException ends the coroutine and
        // onResult may never run.
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /**
     * Reports the updated gathering, or null for any failure, including an error envelope.
     */
    @Deprecated("Use updateAsync(request): Result", ReplaceWith("updateAsync(request)"))
    fun update(request: UpdateGatheringRequest, onResult: (GatheringResponse?) -> Unit) {
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    /**
     * A null callback value cannot tell a missing gathering from a network or decode failure.
     */
    @Deprecated("Use retrieveAsync(gatheringId): Result", ReplaceWith("retrieveAsync(gatheringId)"))
    fun retrieve(gatheringId: String, onResult: (GatheringResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(gatheringId).getOrNull()) }
    }

    /**
     * Passes the decoded list or null; an empty list from the server still arrives as a non-null
     * value.
     */
    @Deprecated("Use myOrganizingAsync(): Result", ReplaceWith("myOrganizingAsync()"))
    fun myOrganizing(onResult: (GatheringListResponse?) -> Unit) {
        scope.launch { onResult(myOrganizingAsync().getOrNull()) }
    }

    /**
     * Same reduction to null as myOrganizing; the ApiError is dropped.
     */
    @Deprecated("Use myAttendingAsync(): Result", ReplaceWith("myAttendingAsync()"))
    fun myAttending(onResult: (GatheringListResponse?) -> Unit) {
        scope.launch { onResult(myAttendingAsync().getOrNull()) }
    }

    /**
     * A failed join and a rejected envelope both reach the callback as null.
     */
    @Deprecated("Use joinAsync(request): Result", ReplaceWith("joinAsync(request)"))
    fun join(request: JoinGatheringRequest, onResult: (GatheringResponse?) -> Unit) {
        scope.launch { onResult(joinAsync(request).getOrNull()) }
    }

    /**
     * Passes the stats response or null for any failure.
     */
    @Deprecated("Use statsAsync(gatheringId): Result", ReplaceWith("statsAsync(gatheringId)"))
    fun stats(gatheringId: String, onResult: (GatheringStatsResponse?) -> Unit) {
        scope.launch { onResult(statsAsync(gatheringId).getOrNull()) }
    }

    /**
     * Unlike the others, this one reduces the Result<Unit> to a Boolean with isSuccess: true only
     * when the ack decoded and passed the envelope check, false for any failure.
     */
    @Deprecated("Use deleteAsync(gatheringId): Result", ReplaceWith("deleteAsync(gatheringId)"))
    fun delete(gatheringId: String, onResult: (Boolean) -> Unit) {
        scope.launch { onResult(deleteAsync(gatheringId).isSuccess) }
    }


    // ── Deprecated callback wrappers ───────────────────────────────────────────

    @Deprecated("Use getBySlugAsync(slug): Result", ReplaceWith("getBySlugAsync(slug)"))
    fun getBySlug(slug: String, onResult: (GatheringResponse?) -> Unit) {
        // Stores the Result in a local before unwrapping it, which behaves the same as the
        // single-expression wrappers above.
        scope.launch {
            val result = getBySlugAsync(slug)
            onResult(result.getOrNull())
        }
    }

    @Deprecated("Use previewAsync(joinCode): Result", ReplaceWith("previewAsync(joinCode)"))
    fun preview(joinCode: String, onResult: (WeddingPreviewResponse?) -> Unit) {
        // Delivers the preview or null; an invalid join code and a transport failure look the same
        // to the callback.
        scope.launch {
            val result = previewAsync(joinCode)
            onResult(result.getOrNull())
        }
    }

    @Deprecated("Use inviteCoOrganizerAsync(request): Result", ReplaceWith("inviteCoOrganizerAsync(request)"))
    fun inviteCoOrganizer(request: InviteCoOrganizerRequest, onResult: (GatheringResponse?) -> Unit) {
        // The callback receives the updated gathering on success, or null for any failure.
        scope.launch {
            val result = inviteCoOrganizerAsync(request)
            onResult(result.getOrNull())
        }
    }

    @Deprecated("Use removeCoOrganizerAsync(request): Result", ReplaceWith("removeCoOrganizerAsync(request)"))
    fun removeCoOrganizer(request: RemoveCoOrganizerRequest, onResult: (GatheringResponse?) -> Unit) {
        // As with the other wrappers, the ApiError is dropped and only the decoded gathering or
        // null is passed on.
        scope.launch {
            val result = removeCoOrganizerAsync(request)
            onResult(result.getOrNull())
        }
    }
}
