/*
 * Wraps the seating endpoints of the REST API. Each suspending method POSTs a JSON body with a
 * freshly generated Idempotency-Key header to a path under the seating base, reads the response
 * body, and turns the outcome into a Kotlin Result whose failures are ApiError values. Every
 * public suspend method follows the same order: send, read the body, reject non-2xx statuses,
 * reject blank bodies, decode, then pass the Result through failOnErrorEnvelope. Deprecated
 * callback methods launch the matching suspend method on the class's own scope and hand a nullable
 * or Boolean value to the callback. Two private inline helpers, post and postEnvelope, hold the
 * same pipeline in generic form, and byEventAsync goes through post; every method rethrows
 * coroutine cancellation instead of turning it into an ApiError.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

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
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest
import com.seldaro.core.feature.gathering.network.RetrieveByIdRequest
import com.seldaro.core.feature.gathering.network.RetrieveByGatheringIdRequest
import com.seldaro.core.feature.gathering.network.RetrieveByEventIdRequest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.serializer

// Seating endpoints. The deprecated callback wrappers below run the suspending
// calls on [scope] and collapse their typed results to null or false.
class SeatingNetwork(private val client: HttpClient = seldaroClient) {
  /**
   * Every response decode in this class goes through this one instance, so its AppJson settings
   * decide which reply shapes decode and which end up as decode_error failures.
   */
  private val json: Json = AppJson.json

  /**
   * SupervisorJob keeps one failed call from cancelling the others on this scope. The handler
   * logs any exception that escapes a launch, including one thrown by onResult; onResult is not
   * called again.
   */
  private val scope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t ->
      SeldaroLogger.e(TAG, "Result callback failed: ${t.message}", t)
    })

  @Deprecated(
    message = "Collapses every failure to null; use createAsync, which returns a typed ApiError"
  )
  /**
   * Returns as soon as the coroutine is launched. The Job from launch is neither kept nor
   * returned, so the caller cannot cancel or await the call. onResult runs on a
   * Dispatchers.Default thread, not on the caller's thread, and gets null for every kind of
   * failure: a timeout, a 404 and a decode error all look the same.
   */
  fun create(
    request: CreateSeatingRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    // getOrNull drops the ApiError. also passes the same value to onResult, and the launch block's
    // own result is ignored.
    scope.launch { createAsync(request).getOrNull().also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to null; use updateAsync, which returns a typed ApiError"
  )
  fun update(
    request: UpdateSeatingRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { updateAsync(request).getOrNull().also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to false; use deleteAsync, which returns a typed ApiError"
  )
  /**
   * true means the whole chain succeeded, including the failOnErrorEnvelope check. The decoded
   * SeatingResponse that deleteAsync returns is discarded, and every failure becomes false.
   */
  fun delete(
    seatingId: String,
    onResult: (Boolean) -> Unit,
  ) {
    // isSuccess reads the final Result after the envelope check, so a 2xx reply carrying an error
    // envelope also reports false if failOnErrorEnvelope turns it into a failure.
    scope.launch { deleteAsync(seatingId).isSuccess.also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to null; use retrieveAsync, which returns a typed ApiError"
  )
  fun retrieve(
    seatingId: String,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { retrieveAsync(seatingId).getOrNull().also(onResult) }
  }

  @Deprecated(
    message =
      "Collapses every failure to null; use byGatheringAsync, which returns a typed ApiError",
  )
  /**
   * Unlike the other wrappers, the callback receives the list type that byGatheringAsync decodes,
   * not a single SeatingResponse.
   */
  fun byGathering(
    gatheringId: String,
    onResult: (SeatingListResponse?) -> Unit,
  ) {
    scope.launch { byGatheringAsync(gatheringId).getOrNull().also(onResult) }
  }

  @Deprecated(
    message = "Collapses every failure to null; use byEventAsync, which returns a typed ApiError"
  )
  fun byEvent(
    eventId: String,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { byEventAsync(eventId).getOrNull().also(onResult) }
  }

  @Deprecated(
    message =
      "Collapses every failure to null; use assignAttendeeAsync, which returns a typed ApiError"
  )
  /**
   * Like every wrapper here, this builds no body of its own. The request object is forwarded
   * unchanged to assignAttendeeAsync, which sends it as the JSON body.
   */
  fun assignAttendee(
    request: AssignAttendeeRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { assignAttendeeAsync(request).getOrNull().also(onResult) }
  }

  @Deprecated(
    message =
      "Collapses every failure to null; use unassignAttendeeAsync, which returns a typed ApiError",
  )
  fun unassignAttendee(
    request: UnassignAttendeeRequest,
    onResult: (SeatingResponse?) -> Unit,
  ) {
    scope.launch { unassignAttendeeAsync(request).getOrNull().also(onResult) }
  }

  /**
   * Holds the log tag and path constants. shared() needs a SeatingNetwork definition registered in
   * Koin; a missing definition makes get() throw.
   */
  companion object {
    /**
     * Used as the log tag by unassignAttendeeAsync and postEnvelope. The other methods write the
     * same text as a local value or a literal, so every log line from this class carries the same
     * tag.
     */
    private const val TAG = "SeatingNetwork"

    // Resolved from Koin on every call; no instance is cached here.
    fun shared(): SeatingNetwork = KoinPlatform.getKoin().get()

        /**
         * Holds the same text as the literal base path used by the other methods.
         * unassignAttendeeAsync joins it with PATH_UNASSIGN to build its endpoint.
         */
        private const val REST_BASE_PATH: String = "/api/gathering/seating"
        private const val PATH_UNASSIGN: String = "/unassign"
        /**
         * Base path for postEnvelope, with the same text as REST_BASE_PATH.
         */
        private const val SEATING_BASE = "/api/gathering/seating"
  }

  /** Seating API network (shared singleton resolved via [shared]). */

	/**
	 * Creates a seating plan.
	 *
	 * @param request The request body sent to the create endpoint.
	 * @return [SeatingResponse].
	 */
	suspend fun createAsync(
		request: CreateSeatingRequest?,
	): Result<SeatingResponse> {
		// Both values go to readCappedResponseBody, apiErrorForResponseException and
		// failOnErrorEnvelope, so every log line of this call is prefixed with "create".
		val tag = "SeatingNetwork"
		val operation = "create"
		// Fresh key sent with the request as the Idempotency-Key header.
		val idempotencyKey: String = IdempotencyKey.fresh()

		// The try is an expression. Each path, including the early return@body exits from the run
		// block, yields the Result stored here. Exceptions from building the URL, sending, or
		// serialising the body land in the catch clauses below instead.
		val result: Result<SeatingResponse> = try {
			// The labelled run lets each check leave early with return@body and a failure value
			// without leaving the outer try. A plain return would skip the failOnErrorEnvelope
			// step at the end.
			run body@{
				val response: HttpResponse = client.post {
					method = HttpMethod.Post
					url(SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", "/create"))
					contentType(ContentType.Application.Json)
					// The key is created once per createAsync call, so two calls always send
					// different keys, even with an identical request.
					header("Idempotency-Key", idempotencyKey)
					setBody(request)
				}
				val status = response.status.value
				// The body is read before the status is checked, so an error reply's body is still
				// available to apiErrorForErrorBody. A failed read short-circuits with its own
				// exception as the failure, not wrapped in a new ApiError.
				val raw = response
					.readCappedResponseBody(tag, operation)
					.getOrElse { return@body Result.failure(it) }
				// Example: status 409 with a JSON error body becomes
				// Result.failure(apiErrorForErrorBody(409, raw)). How the body's fields are turned
				// into an ApiError is decided by that function.
				if (!response.status.isSuccess()) {
					SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
					return@body Result.failure(
						apiErrorForErrorBody(httpCode = status, body = raw),
					)
				}
				// Reached only for 2xx statuses. A 204 reply has no body, so it fails here as
				// empty_response with httpCode 204 rather than succeeding; the same happens for a
				// body of only whitespace.
				if (raw.isBlank()) {
					SeldaroLogger.e(tag, "$operation: blank response body")
					return@body Result.failure(
						ApiError.Server(
							code = "empty_response",
							message = "Server returned empty response",
							httpCode = status,
						),
					)
				}
				// This separate try tags a decode failure with the 2xx status. For example, a 200
				// body of an unclosed brace gives code decode_error, httpCode 200, and the
				// serializer's message appended after "Response could not be decoded: ".
				try {
					Result.success(
						json.decodeFromString<SeatingResponse>(raw)
							.also { SeldaroLogger.d(tag, "$operation: success") },
					)
				} catch (error: CancellationException) {
					// CancellationException is a subclass of Exception, so without this clause the
					// next one would turn cancellation into a decode_error failure.
					throw error
				} catch (error: Exception) {
					SeldaroLogger.e(
						tag,
						"$operation: 2xx body failed to decode: ${error.message}",
						error,
					)
					Result.failure(
						ApiError.Server(
							code = "decode_error",
							message = "Response could not be decoded: ${error.message}",
							httpCode = status,
						),
					)
				}
			}
		} catch (exception: CancellationException) {
			// Preserve structured-concurrency cancellation; never collapse it into ApiError.
			throw exception
		} catch (exception: ResponseException) {
			// Reached only when the client itself throws on a non-2xx response. When the client
			// returns the response instead, the isSuccess check above handles the status.
			Result.failure(exception.apiErrorForResponseException(tag, operation))
		} catch (exception: HttpRequestTimeoutException) {
			// This clause has to stay above the IOException clause. In Ktor,
			// HttpRequestTimeoutException extends IOException, so in the reverse order a timeout
			// would be reported as network_error instead of ApiError.Timeout.
			SeldaroLogger.e(tag, "$operation timed out: ${exception.message}", exception)
			Result.failure(
				ApiError.Timeout(
					message = exception.message ?: "Request timed out",
					cause = exception,
				),
			)
		} catch (exception: IOException) {
			SeldaroLogger.e(tag, "$operation I/O error: ${exception.message}", exception)
			Result.failure(
				ApiError.Network(
					code = "network_error",
					message = exception.message ?: "Network I/O error",
					cause = exception,
				),
			)
		} catch (exception: Throwable) {
			// Catch-all for anything else thrown inside the try, Errors included, such as a
			// failure while serialising the request body. All of it is reported as network_error
			// with the original throwable kept as the cause.
			SeldaroLogger.e(tag, "$operation failed: ${exception.message}", exception)
			Result.failure(
				ApiError.Network(
					code = "network_error",
					message = exception.message ?: "Network request failed",
					cause = exception,
				),
			)
		}

		// Both success and failure pass through here. The lambdas give failOnErrorEnvelope the
		// decoded response's status and message, and a blank message is handed over as null.
		return result.failOnErrorEnvelope(
			tag = tag,
			method = operation,
			status = { it.status },
			message = { it.message.ifBlank { null } },
		)
	}


    /**
     * Same pipeline as createAsync, except that the endpoint is passed straight to client.post as
     * urlString and the labelled run sits outside the try rather than inside it.
     */
    suspend fun updateAsync(request: UpdateSeatingRequest): Result<SeatingResponse> {
        // This local value shadows the companion TAG and holds the same text, so the log output
        // matches the other methods.
        val TAG = "SeatingNetwork"
        val path = "/update"
        val operation = "update"
        // A new idempotency key for every call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()

        // Every outcome below is passed through failOnErrorEnvelope.
        val result: Result<SeatingResponse> = run attempt@{
            try {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", path)
                val httpResponse: HttpResponse = client.post(urlString = endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body = request)
                }

                // The status code is captured before the body read so that each later failure
                // branch can report it as httpCode.
                val rawCode = httpResponse.status.value

                // The early return@attempt leaves the run block with the read failure as it is.
                // The value still reaches the failOnErrorEnvelope call at the end of the method.
                val body = httpResponse.readCappedResponseBody(TAG, "update").getOrElse {
                    return@attempt Result.failure(exception = it)
                }

                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$operation: HTTP error ($rawCode)")
                    // The error body is handed to apiErrorForErrorBody even when it is blank; only
                    // 2xx replies go through the blank-body check below.
                    return@attempt Result.failure(exception = apiErrorForErrorBody(httpCode = rawCode, body = body))
                }

                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    return@attempt Result.failure(exception = ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = rawCode))
                }

                try {
                    val seatingResponse = json.decodeFromString<SeatingResponse>(body)

                    SeldaroLogger.d(TAG, "$operation: success")
                    Result.success(seatingResponse)
                } catch (cancel: kotlinx.coroutines.CancellationException) {
                    // On the JVM, kotlinx.coroutines.CancellationException is a typealias for
                    // java.util.concurrent.CancellationException, so this catches the same type
                    // the other methods import.
                    throw cancel
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", throwable = e)
                    Result.failure(exception = ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = rawCode))
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(exception = apiErrorForResponseException(exception = e, tag = TAG, method = operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", throwable = e)
                Result.failure(exception = ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", throwable = e)
                Result.failure(exception = ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (e: Throwable) {
                // As with the other catch-alls, an exception with a null message falls back to the
                // fixed text "Network request failed".
                SeldaroLogger.e(TAG, "$operation failed: ${e.message}", throwable = e)
                Result.failure(exception = ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
            }
        }

        // The arguments are positional, in the order tag, method, status selector, message
        // selector, matching the named arguments used in createAsync.
        return result.failOnErrorEnvelope(TAG, operation, { it.status }, { it.message.ifBlank { null } })
    }


    /**
     * Returns the decoded SeatingResponse of the delete call. The deprecated delete wrapper
     * reduces this to a Boolean.
     */
    suspend fun deleteAsync(seatingId: String): Result<SeatingResponse> {
        val tag = "SeatingNetwork"
        val operation = "delete"
        // The id is wrapped in the shared DeleteByIdRequest type, so the id travels in the JSON
        // body and not in the URL.
        val request = DeleteByIdRequest(seatingId)
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<SeatingResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", "/delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Uses nested if/else on the read result instead of early returns. getOrThrow in the
            // else branch cannot throw, because a failed read has already been returned in the if
            // branch.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    // Example: a 404 with body text gives Result.failure(apiErrorForErrorBody(404,
                    // body)). The status value goes first, positionally.
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    // The positional arguments are code, message and httpCode, in the same order
                    // as the named arguments used elsewhere.
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<SeatingResponse>(body)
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
        // Tag and operation are written out as literals, with the same text as the tag and
        // operation locals above.
        return result.failOnErrorEnvelope("SeatingNetwork", "delete",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }

  /**
   * HTTP client for the `/api/gathering/seating` service. Every call returns
   * `Result<SeatingResponse>`; failures are mapped into typed [ApiError]s via
   * [apiErrorForErrorBody] / [apiErrorForResponseException]. The POST paths send a fresh
   * `Idempotency-Key` per call.
   */

    /**
     * Fetches a single seating by ID.
     *
     * **Returns:** Result wrapping [SeatingResponse] on HTTP 2xx, or a typed [ApiError] on
     * failure (timeout, network, decode, error envelope).
     */
    public suspend fun retrieveAsync(seatingId: String): Result<SeatingResponse> {
        // Retrieval is also a POST with a JSON body and a fresh idempotency key, just like the
        // write operations.
        val request = RetrieveByIdRequest(seatingId)
        val idempotencyKey = IdempotencyKey.fresh()
        // Every outcome, failures included, goes through the error-envelope check below.
        val result: Result<SeatingResponse> = try {
            run attempt@{
                // The endpoint is passed as the first argument of client.post, and the block only
                // adds the content type, the header and the body.
                val response = client.post(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/gathering/seating",
                        "/retrieve"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                // The tag and operation are given as literals here and in every log call of this
                // method, instead of through locals.
                val bodyText = response.readCappedResponseBody("SeatingNetwork", "retrieve").getOrElse { return@attempt Result.failure(it) }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("SeatingNetwork", "retrieve: HTTP error (${response.status.value})")
                    return@attempt Result.failure(
                        apiErrorForErrorBody(response.status.value, bodyText)
                    )
                }

                if (bodyText.isBlank()) {
                    SeldaroLogger.e("SeatingNetwork", "retrieve: blank response body")
                    return@attempt Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = response.status.value,
                        )
                    )
                }

                // The decode is a try expression. A failure leaves the run block through
                // return@attempt, so the Result.success line below only runs once a value has been
                // decoded.
                val decoded = try {
                    json.decodeFromString<SeatingResponse>(bodyText).also {
                        SeldaroLogger.d("SeatingNetwork", "retrieve: success")
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (decodeError: Exception) {
                    SeldaroLogger.e("SeatingNetwork", "retrieve: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    return@attempt Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${decodeError.message}",
                            httpCode = response.status.value,
                        )
                    )
                }

                Result.success(decoded)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, "SeatingNetwork", "retrieve"))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e("SeatingNetwork", "retrieve timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(message = exception.message ?: "Request timed out", cause = exception)
            )
        } catch (exception: IOException) {
            SeldaroLogger.e("SeatingNetwork", "retrieve I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(code = "network_error", message = exception.message ?: "Network I/O error", cause = exception)
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e("SeatingNetwork", "retrieve failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(code = "network_error", message = exception.message ?: "Network request failed", cause = exception)
            )
        }

        // takeUnless with isBlank gives the same blank-to-null mapping as ifBlank { null } in the
        // other methods.
        return result.failOnErrorEnvelope("SeatingNetwork", "retrieve", { it.status }, { it.message.takeUnless { m -> m.isBlank() } })
    }


    /**
     * Returns the list response type. The decode uses the explicit
     * SeatingListResponse.serializer() rather than the reified decodeFromString form.
     */
    suspend fun byGatheringAsync(gatheringId: String): Result<SeatingListResponse> {
        val tag = "SeatingNetwork"
        val op = "byGathering"
        val path = "/api/gathering/seating"
        // The id is sent in the JSON body through RetrieveByGatheringIdRequest, posted to the
        // "/gathering" path under the seating base.
        val request = RetrieveByGatheringIdRequest(gatheringId = gatheringId)
        val key = IdempotencyKey.fresh()
        // runCatching catches every Throwable, CancellationException included, and wraps a Result
        // inside a Result. onSuccess below returns the inner Result as it is. onFailure rethrows
        // cancellation first and then sorts the rest with the same mapping as the catch clauses in
        // the other methods.
        return runCatching {
            val cfg = SeldaroConfig.shared()
            val endpoint = cfg.getRestApiEndPointFor(path, "/gathering")
            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            // The !! relies on isFailure having just been checked, so exceptionOrNull returns the
            // read error here.
            if (bodyResult.isFailure) return@runCatching Result.failure(bodyResult.exceptionOrNull()!!)
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return@runCatching Result.failure<SeatingListResponse>(
                    apiErrorForErrorBody(status, body),
                )
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return@runCatching Result.failure<SeatingListResponse>(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            // Only exceptions count as decode failures; errors fall through to the generic handler.
            try {
                // An Error thrown by decoding escapes this try and the runCatching around it, and
                // then goes to the else branch of the when below as network_error.
                val decoded = json.decodeFromString(SeatingListResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure<SeatingListResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        }.fold(
            onSuccess = { it },
            onFailure = { error ->
                if (error is CancellationException) throw error
                when (error) {
                    is ResponseException ->
                        Result.failure(apiErrorForResponseException(error, tag, op))

                    is HttpRequestTimeoutException -> {
                        // The when checks its branches from the top, so the timeout branch has to
                        // stay above the IOException branch, which it would otherwise match.
                        SeldaroLogger.e(tag, "$op timed out: ${error.message}", error)
                        Result.failure(
                            ApiError.Timeout(
                                message = error.message ?: "Request timed out",
                                cause = error,
                            ),
                        )
                    }

                    is IOException -> {
                        SeldaroLogger.e(tag, "$op I/O error: ${error.message}", error)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = error.message ?: "Network I/O error",
                                cause = error,
                            ),
                        )
                    }

                    else -> {
                        // Any other throwable, for example one from SeldaroConfig.shared() or from
                        // building the request, ends up here as network_error.
                        SeldaroLogger.e(tag, "$op failed: ${error.message}", error)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = error.message ?: "Network request failed",
                                cause = error,
                            ),
                        )
                    }
                }
            },
        ).failOnErrorEnvelope("SeatingNetwork", "byGathering", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })
    }


    /**
     * Posts [request] to [path] under the seating API and decodes the reply. Failed body reads are
     * returned as they are; HTTP errors, blank or undecodable bodies and thrown exceptions become
     * [ApiError] failures. Cancellation is rethrown.
     */
    private suspend inline fun <reified Req : Any, reified Body : Any> post(
        path: String,
        request: Req,
        tag: String,
    ): Result<Body> {
        // The key is generated before the try, once for each call of this helper.
        val idempotencyKey = IdempotencyKey.fresh()
        // The function is inline with reified Req and Body, so setBody and decodeFromString get
        // the concrete types. The bare return statements inside the getOrElse lambda are non-local
        // returns from post itself, which an inline function allows.
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", path)

            val response =
                client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            val status = response.status.value
            // The tag parameter carries the operation name, such as "byEvent", while the log tag
            // is the fixed "SeatingNetwork" text. This helper does not call failOnErrorEnvelope;
            // byEventAsync applies it to the returned Result.
            val body = response.readCappedResponseBody("SeatingNetwork", tag).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("SeatingNetwork", "$tag: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("SeatingNetwork", "$tag: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }
            return try {
                // Body must be a serializable type. decodeFromString resolves its serializer from
                // the reified type at each inlined call site.
                val decoded = json.decodeFromString<Body>(body)
                SeldaroLogger.d("SeatingNetwork", "$tag: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("SeatingNetwork", "$tag: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The operation name is passed in the method position, so error logs for this failure
            // carry "byEvent" and not "post".
            return Result.failure(apiErrorForResponseException(e, "SeatingNetwork", tag))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("SeatingNetwork", "$tag timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("SeatingNetwork", "$tag I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("SeatingNetwork", "$tag failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /** Fetches the seating for an event via POST /event. */
    suspend fun byEventAsync(eventId: String): Result<SeatingResponse> =
        post<RetrieveByEventIdRequest, SeatingResponse>(
            "/event",
            RetrieveByEventIdRequest(eventId),
            "byEvent",
        ).failOnErrorEnvelope("SeatingNetwork", "byEvent", { it.status }, { it.message.takeUnless(String::isBlank) })


    /**
     * Same pipeline, written with Result.fold on the body read instead of early returns, posting
     * to "/assign".
     */
    suspend fun assignAttendeeAsync(request: AssignAttendeeRequest): Result<SeatingResponse> {
        val tag = "SeatingNetwork"
        val opName = "assignAttendee"
        val idempotencyKey = IdempotencyKey.fresh()
        val rawResult: Result<SeatingResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", "/assign")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // fold is inline, so a CancellationException thrown inside onSuccess reaches the outer
            // catch, which rethrows it. onFailure hands the read error back unchanged.
            readCappedResponseBody(response, tag, opName).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$opName: HTTP error ($httpStatus)")
                        // Example: a 400 reply with an error body becomes
                        // Result.failure(apiErrorForErrorBody(400, body)). The fold's onSuccess
                        // only means that the body was read, not that the call succeeded.
                        Result.failure(apiErrorForErrorBody(httpStatus, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$opName: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = httpStatus
                            )
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<SeatingResponse>(body)
                            SeldaroLogger.d(tag, "$opName: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = httpStatus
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
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
        // Turn a decoded error envelope into a failure.
        return rawResult.failOnErrorEnvelope(tag, opName, { it.status }, { it.message.takeUnless(String::isBlank) })
    }



    // -----------------------------------------------------------------
    // Registry
    // -----------------------------------------------------------------

    // -----------------------------------------------------------------
    // Assignment
    // -----------------------------------------------------------------

    /** `POST /api/gathering/seating/unassign` — removes an attendee's seat assignment. */
    suspend fun unassignAttendeeAsync(request: UnassignAttendeeRequest): Result<SeatingResponse> {
        // Unlike the other public methods, this one builds its endpoint and log tag from the
        // companion constants rather than from locals and literals.
        val operation = "unassignAttendee"
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<SeatingResponse> = try {
            // REST_BASE_PATH and PATH_UNASSIGN give the seating base path followed by "/unassign",
            // the same base the other methods write as a literal.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(REST_BASE_PATH, PATH_UNASSIGN)
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The named arguments let onFailure come first. A failed read is returned as it is,
            // and only a successful read goes through the status, blank and decode checks.
            readCappedResponseBody(response, TAG, operation).fold(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<SeatingResponse>(body)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: " + e.message,
                                    status,
                                ),
                            )
                        }
                    }
                },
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
        // The same null-for-blank message mapping as createAsync, with the companion TAG used as
        // the log tag.
        return result.failOnErrorEnvelope(TAG, operation, { it.status }, { it.message.ifBlank { null } })
    }


    // MARK: - Transport helper

    /**
     * Posts [body] as JSON with an `Idempotency-Key` header and decodes a 2xx body into `E`.
     *
     * A non-2xx status, a blank body, a 2xx body that fails to decode, or a transport error
     * becomes a failed [Result] carrying a typed [ApiError]. Coroutine cancellation is rethrown.
     */
    private suspend inline fun <reified B, reified E : Any> postEnvelope(
        route: String,
        operation: String,
        body: B,
    ): Result<E> {
        // requestId is the value sent in the Idempotency-Key header, and it is fresh for each call
        // of this helper.
        val requestId = IdempotencyKey.fresh()
        // Capture the Json before the try.
        val decoder = json
        // The try is the return value. The return inside getOrElse and the early returns after it
        // are non-local returns from postEnvelope, which the inline modifier allows.
        return try {
            // Built from SEATING_BASE and the route, so the caller passes only the part after the
            // seating base, such as "/assign".
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(SEATING_BASE, route)
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(body)
            }

            val code = response.status.value
            val responseBody = response.readCappedResponseBody(TAG, operation).getOrElse {
                return Result.failure(it)
            }

            // As in the other methods, the error body read above goes to apiErrorForErrorBody
            // along with the numeric status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            }

            // Parse the body in its own `try` so a malformed `2xx` body becomes a typed `.Server` error.
            try {
                // The serializer is looked up through the Json's serializersModule, so a
                // contextual serializer registered there for E is used. E needs no status or
                // message fields, because this helper does not call failOnErrorEnvelope.
                val apiResponse = decoder.decodeFromString(decoder.serializersModule.serializer<E>(), responseBody)

                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(apiResponse)
            } catch (e: CancellationException) {
                // Propagate coroutine cancellation from body parsing so a cancelled request never
                // silently becomes a decode-error failure.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Propagate coroutine cancellation so it is never misreported as a network error or a timeout.
            throw e
        } catch (e: ResponseException) {
            // A non-2xx thrown by the client becomes a typed error.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This clause sits above the IOException clause for the same reason as in createAsync:
            // Ktor's timeout exception is an IOException.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // The last fallback. Anything not matched above, Errors included, becomes
            // network_error with the throwable as cause and its message, or "Network request
            // failed" when it has none.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    // MARK: - Koin
}
