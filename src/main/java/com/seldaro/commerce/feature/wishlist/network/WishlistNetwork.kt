/*
 * Sends wishlist create, retrieve, update, delete, add-item and remove-item calls as JSON POSTs
 * through the shared seldaroClient. Each call carries an Idempotency-Key header and a URL looked
 * up from SeldaroConfig by the wishlist path and an operation name. The callback methods read the
 * whole body and hand onResult a nullable WishlistResponse, or null when the body is blank, the
 * status is not 2xx, or anything throws. The Async methods read the body through
 * readCappedResponseBody and return a Result whose failures are ApiError values chosen by status,
 * blank body, decode failure, timeout, I/O or other error. The Json instance from AppJson is the
 * only state shared between calls, and every request method rethrows CancellationException so
 * coroutine cancellation still propagates.
 */
package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.wishlist.network.CreateWishlistRequest
import com.seldaro.core.feature.wishlist.network.RetrieveWishlistsRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.UpdateWishlistRequest
import io.ktor.client.request.post
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.feature.wishlist.network.AddWishlistItemRequest
import com.seldaro.core.feature.wishlist.network.RemoveWishlistItemRequest
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.preparePost
import java.io.IOException
import io.ktor.client.request.url
import kotlinx.serialization.decodeFromString

// Posts wishlist requests to the REST endpoint and passes the parsed response,
// or null on any failure, to the callback.
class WishlistNetwork : IWishlistNetwork {

    companion object {
        /**
         * Resolves the instance through the global Koin container, so Koin must be started with a
         * WishlistNetwork definition first, or Koin throws. Whether callers share one object
         * depends on how that definition is declared.
         */
        fun shared(): WishlistNetwork {
            return KoinPlatform.getKoin().get<WishlistNetwork>()
        }

        /**
         * Read only by removeItemAsync. The other methods pass the same text as a literal or as a
         * local named tag or TAG.
         */
        private const val TAG = "WishlistNetwork"
        /**
         * Same path string the other methods pass as a literal. Only removeItemAsync reads this
         * constant, so changing it alone moves just that one call.
         */
        private const val SERVICE = "/api/wishlist/"

    }

    /**
     * Every decode in this class goes through this instance, so its configuration decides how
     * unknown or missing JSON fields are treated.
     */
    private val json: Json = AppJson.json

    /**
     * Callback variant of creation. onResult gets the decoded response, or null on a blank body, a
     * non-2xx status, a decode failure or any thrown error.
     */
    override suspend fun create(
        request: CreateWishlistRequest?,
        onResult: (WishlistResponse?) -> Unit,
    ) {
        // Looked up before the try, so an exception from the config lookup reaches the caller and
        // onResult is not invoked.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "CREATE")
        try {
            // Obtained inside the call, so each invocation of create asks IdempotencyKey.fresh()
            // again rather than taking a key from the caller.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                
                setBody(request)

                header("Idempotency-Key", idempotencyKey)
            }

            // Reads the entire body as text with no size cap, unlike the Async methods, which go
            // through readCappedResponseBody.
            val payload = response.bodyAsText()

            // Checked before the status, so a non-2xx reply with an empty body is logged as a
            // missing payload rather than as an HTTP error. Both cases end in onResult(null).
            if (payload.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WishlistNetwork", "create: success")

            // Example: a 404 with a JSON error body passes the blank check, reaches this branch
            // and yields onResult(null). The error body is discarded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WishlistNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding as nullable means a body of the JSON literal null gives onResult(null)
            // without throwing. Malformed JSON throws and is handled by the catch below.
            val result: WishlistResponse? = json.decodeFromString<WishlistResponse?>(payload)

            onResult(result)

        } catch (e: Throwable) {

            // Rethrown before logging so cancelling the coroutine is not turned into a null
            // result.
            if (e is CancellationException) throw e

            SeldaroLogger.e("WishlistNetwork", "create failed: ${e.message}", e)

            onResult(null)
        }
    }

    /**
     * Same flow as create, but uses the RETRIEVE operation name. Retrieval is also sent as a POST
     * with a JSON body and a fresh Idempotency-Key.
     */
    override suspend fun retrieve(
        request: RetrieveWishlistsRequest?,
        onResult: (WishlistResponse?) -> Unit,
    ) {
        // Outside the try as in create, so a failed lookup propagates instead of producing
        // onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "RETRIEVE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                
                setBody(request)

                header("Idempotency-Key", idempotencyKey)
            }

            val payload = response.bodyAsText()

            // Blank bodies short-circuit ahead of the status check, exactly as in create.
            if (payload.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("WishlistNetwork", "retrieve: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WishlistNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body of null decodes to null, and a body that does not match WishlistResponse
            // throws into the catch below; both reach the callback as null.
            val result: WishlistResponse? = json.decodeFromString<WishlistResponse?>(payload)

            onResult(result)

        } catch (e: Throwable) {

            if (e is CancellationException) throw e

            SeldaroLogger.e("WishlistNetwork", "retrieve failed: ${e.message}", e)

            onResult(null)
        }
    }

    /**
     * Sends wishlist update and delete requests and passes the decoded result to a callback.
     */

    override suspend fun update(request: UpdateWishlistRequest?, onResult: (WishlistResponse?) -> Unit) {
        // Local value shadowing the companion TAG with the same text.
        val TAG = "WishlistNetwork"
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "UPDATE")

        try {
            val idempotencyKey = IdempotencyKey.fresh()

            // post() fixes the verb itself, so unlike create and retrieve no HttpMethod is
            // assigned in the builder.
            val response = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()

            // A whitespace-only body also counts as blank, so the callback gets null before the
            // status is examined.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Same nullable decoding as create, spelled with an explicit nullable serializer. A
            // body of null yields onResult(null).
            val parsed = json.decodeFromString(WishlistResponse.serializer().nullable, payload)
            onResult(parsed)

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Mirrors update with the DELETE operation name. The HTTP verb sent is still POST.
     */
    override suspend fun delete(request: DeleteWishlistRequest?, onResult: (WishlistResponse?) -> Unit) {
        val TAG = "WishlistNetwork"
        // Computed before the try, so a lookup failure is thrown to the caller rather than
        // reported through onResult.
        val apiPath = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "DELETE")

        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(apiPath) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")

            // Reached only with a non-blank body; the status code is logged and the body is
            // dropped.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val parsed = json.decodeFromString(WishlistResponse.serializer().nullable, payload)
            onResult(parsed)

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Sends the wishlist add and remove requests through the shared HTTP client
     * and decodes the replies with the app JSON.
     */

    override suspend fun addItem(request: AddWishlistItemRequest?, onResult: (WishlistResponse?) -> Unit) {
        // Named-argument form of the same lookup. It sits outside the try, so its exceptions
        // propagate.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/wishlist/",
            name = "ADD_ITEM",
        )
        try {
            val result = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                // The key is fetched while the request is being built, so each addItem call sends
                // the value returned at that moment.
                header("Idempotency-Key", IdempotencyKey.fresh())
            }
            val respText = result.bodyAsText()
            // Nested if/else replaces the early returns of create, with the same outcomes: a blank
            // body, a non-2xx status and thrown errors all produce null.
            if (respText.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "addItem: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WishlistNetwork", "addItem: success")
                if (!result.status.isSuccess()) {
                    SeldaroLogger.e("WishlistNetwork", "addItem: HTTP ${result.status.value}")
                    onResult(null)
                } else {
                    // Nullable decode: a body of null reaches the callback as null, and a decode
                    // exception falls to the Throwable catch.
                    onResult(json.decodeFromString<WishlistResponse?>(respText))
                }
            }
        } catch (e: CancellationException) {
            // A separate clause ahead of Throwable, so cancellation is rethrown instead of being
            // logged and reported as null.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("WishlistNetwork", "addItem failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same structure as addItem, using the REMOVE_ITEM operation name.
     */
    override suspend fun removeItem(request: RemoveWishlistItemRequest?, onResult: (WishlistResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/wishlist/",
            name = "REMOVE_ITEM",
        )
        try {
            val result = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", IdempotencyKey.fresh())
            }
            val respText = result.bodyAsText()
            if (respText.isBlank()) {
                SeldaroLogger.e("WishlistNetwork", "removeItem: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("WishlistNetwork", "removeItem: success")
                if (!result.status.isSuccess()) {
                    SeldaroLogger.e("WishlistNetwork", "removeItem: HTTP ${result.status.value}")
                    onResult(null)
                } else {
                    // Decodes only after both the blank-body and status checks have passed.
                    onResult(json.decodeFromString<WishlistResponse?>(respText))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("WishlistNetwork", "removeItem failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * POST /api/wishlist/
     * Returns the decoded [WishlistResponse].
     */
    override suspend fun createAsync(request: CreateWishlistRequest): Result<WishlistResponse> {
        val tag = "WishlistNetwork"
        val op = "create"
        // Created once, before the request is built, and sent in its header.
        val idKey   = IdempotencyKey.fresh()

        return try {
            // Inside the try here, unlike the callback methods, so a failed lookup is mapped by
            // the catches below instead of reaching the caller.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "CREATE")
            // preparePost only builds an HttpStatement; nothing is sent until execute() runs it on
            // the next step.
            val statement = seldaroClient.preparePost(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idKey)
                setBody(request)
            }

            val response = statement.execute()
            val statusCode = response.status.value
            // The body is read through readCappedResponseBody, which returns a Result. A failed
            // read is returned unchanged before any status check.
            val bodyResult = response.readCappedResponseBody(tag, op)

            // The return inside onFailure is a non-local return from createAsync, allowed because
            // onFailure is inline. After it, getOrThrow cannot throw.
            bodyResult.onFailure { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            // Status is checked before blankness, so every non-2xx reply, with an empty body or
            // not, becomes whatever apiErrorForErrorBody builds from the code and body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // Reached only on 2xx. Example: a 204 with an empty body fails with code
            // empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code       = "empty_response",
                        message    = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            // Its own try, so a malformed 2xx body becomes a Server decode_error carrying the
            // status, rather than falling to the outer Network catch.
            try {
                // Non-nullable decode: a body of the literal null throws here and is reported as
                // decode_error.
                val decoded = json.decodeFromString<WishlistResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this clause the catch below
                // would swallow cancellation as a decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code       = "decode_error",
                        message    = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Covers cancellation raised while sending or reading, before the broader catches can
            // classify it.
            throw e
        } catch (e: ResponseException) {
            // Reached when the client throws for the response instead of returning it. The
            // conversion to ApiError is left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the IOException and Throwable clauses so a timeout keeps its own
            // ApiError.Timeout. The fallback text covers exceptions without a message.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures become ApiError.Network with code network_error.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Anything else, including a config lookup failure, is also reported as network_error,
            // differing only in the default message.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Retrieves wishlists over HTTP, mapping every outcome to a Result.
    override suspend fun retrieveAsync(request: RetrieveWishlistsRequest): Result<WishlistResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WishlistNetwork"
        val operation = "retrieve"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "RETRIEVE")
            // post with no URL argument; the URL is set by url(endpoint) inside the builder.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // getOrElse with a return in its lambda exits retrieveAsync with the body-read
            // failure; otherwise body holds the text.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // An error status is mapped from its code and body even when that body is blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Explicit non-nullable serializer, equivalent to the reified decode in
                // createAsync. A body of null is a decode_error.
                val decoded = json.decodeFromString(WishlistResponse.serializer(), body)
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
            // Handed to the shared mapper with this method's tag and operation name, which are
            // used in its logging and error text.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Logged with the operation name so timeouts of different wishlist calls can be told
            // apart in the log.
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

    /** HTTP implementation of [IWishlistNetwork]. */

  /**
   * Update a wishlist with [request], sending a fresh `Idempotency-Key` header.
   */
  override suspend fun updateAsync(request: UpdateWishlistRequest): Result<WishlistResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val tag = "WishlistNetwork"
    val operation = "update"
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "UPDATE")
      // Request is built like retrieveAsync: no URL argument, URL set inside the builder, JSON
      // content type, Idempotency-Key header.
      val response: HttpResponse = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val status = response.status.value
      // Same early exit as retrieveAsync: a failed capped read is returned before the status is
      // examined.
      val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
        return Result.failure(apiErrorForErrorBody(status, body))
      }
      // A 200 whose body is only whitespace, such as a single newline, also counts as blank and
      // fails with empty_response.
      if (body.isBlank()) {
        SeldaroLogger.e(tag, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
      }
      try {
        // A body of {} decodes only if WishlistResponse has no required properties; otherwise the
        // missing fields raise an exception that becomes decode_error.
        val decoded = json.decodeFromString<WishlistResponse>(body)
        SeldaroLogger.d(tag, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      // The mapped error comes from the exception rather than from a body read here.
      Result.failure(apiErrorForResponseException(e, tag, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      // Kept separate from the final catch so I/O failures get their own log text and default
      // message.
      SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

    // Wishlist network layer: sends requests through the shared `seldaroClient`, reads the
    // body with a size cap, decodes it with the shared `AppJson` and maps each failure to a
    // typed `ApiError` inside a `Result`.

	override suspend fun deleteAsync(request: DeleteWishlistRequest?): Result<WishlistResponse> {
		// Client-supplied transport replay key (Idempotency-Key).
		val idempotencyKey = IdempotencyKey.fresh()
		val tag = "WishlistNetwork"
		val operation = "delete"
		return try {
			val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "DELETE")
			// post(endpoint) takes the URL directly, as the callback methods do.
			val response = seldaroClient.post(endpoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val statusCode = response.status.value
			// Called on the response in extension form; getOrElse returns the read failure from
			// deleteAsync unchanged.
			val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
			// Error statuses are mapped before the blank check, so a 500 with no body still goes
			// through apiErrorForErrorBody.
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
				return Result.failure(apiErrorForErrorBody(statusCode, body))
			}
			if (body.isBlank()) {
				SeldaroLogger.e(tag, "$operation: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
			}
			try {
				// Non-nullable decode, so the result is never a successful null.
				val decoded = json.decodeFromString<WishlistResponse>(body)
				SeldaroLogger.d(tag, "$operation: success")
				Result.success(decoded)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
				Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			// Same mapping as the other Async methods; only tag and operation differ.
			Result.failure(apiErrorForResponseException(e, tag, operation))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
			Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			// A dropped connection while sending or reading lands here as network_error.
			SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
			Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (e: Throwable) {
			SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
			Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
		}
	}

    /**
     * Same Result contract as the other Async methods, using the ADD_ITEM operation name.
     */
    override suspend fun addItemAsync(request: AddWishlistItemRequest): Result<WishlistResponse> {
        // Generated once per call so that a retried request carries the same key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WishlistNetwork"
        val op = "addItem"
        return try {
            // Local alias of the shared client; the request is the same JSON POST with the
            // Idempotency-Key header.
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "ADD_ITEM")
            val call_response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
                val httpStatusCode = call_response.status.value
                // A failed capped read returns its failure immediately, ahead of any status or
                // decode step.
                val raw = readCappedResponseBody(call_response, tag, op).getOrElse { return Result.failure(it) }
                if (!call_response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($httpStatusCode)")
                    return Result.failure(apiErrorForErrorBody(httpStatusCode, raw))
                }
                // Example: a 200 with an empty body fails with empty_response and httpCode 200.
                if (raw.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatusCode))
                }
                try {
                    // A 2xx body that is not a valid WishlistResponse throws here and becomes
                    // decode_error with the status attached.
                    val parsed = json.decodeFromString<WishlistResponse>(raw)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(parsed)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatusCode))
                }
        } catch (e: CancellationException) { throw e } catch (e: ResponseException) {
            // Cancellation is checked first on the same line so it is never converted by the
            // ResponseException or later clauses.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // The timeout clause stays ahead of the IOException and Throwable clauses so it keeps
            // its own error type.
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
     * Removes a single item from the wishlist. Every failure is mapped to an
     * [ApiError] inside the returned [Result]; only cancellation is rethrown.
     */
    override suspend fun removeItemAsync(request: RemoveWishlistItemRequest): Result<WishlistResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "removeItem"
        return try {
            // Reads the companion SERVICE constant instead of a literal; the value is the same
            // wishlist path.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(SERVICE, "REMOVE_ITEM")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Logged under the companion TAG, which has the same text as the tags the other
            // methods use.
            val bodyResult = readCappedResponseBody(response, TAG, operation)
            // exceptionOrNull returns from the method on a failed read, so getOrThrow on the next
            // step only unwraps a success.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only 2xx replies reach here; an empty or whitespace-only body fails with
            // empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Decode failures, including a body of the literal null, are turned into
                // decode_error by the catch below.
                val decoded = json.decodeFromString<WishlistResponse>(body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Converted by the shared mapper with the companion TAG and this operation name.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Fallback for any other Throwable, reported as network_error with a generic default
            // message.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
