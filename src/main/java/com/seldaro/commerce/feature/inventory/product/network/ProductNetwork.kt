/*
 * Sends inventory product operations (retrieve, create, update, delete, blacklist and paged
 * retrieve) as JSON POSTs through the shared seldaroClient. Each request goes to an endpoint that
 * SeldaroConfig looks up from the product base path and an operation name. Two styles sit side by
 * side: callback methods hand the decoded body, or null on failure, to onResult, while the Async
 * methods return a Result whose failure carries an ApiError. Every request carries a freshly made
 * Idempotency-Key, and all decoding goes through the shared AppJson instance held in json. Every
 * method rethrows coroutine cancellation instead of reporting it as a failure.
 */
package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.CreateProductRequest
import com.seldaro.core.feature.product.network.CreateProductResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.network.rest.seldaroClient
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistResponse
import kotlinx.serialization.decodeFromString
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.client.request.preparePost
import kotlin.Result.Companion.failure
import kotlin.Result.Companion.success

// Posts product retrieve and create requests to the inventory product endpoints
// and passes the decoded response (or null on any failure) to a callback.
class ProductNetwork : IProductNetwork {

	companion object {
		/**
		 * Resolves the instance from the global Koin container, so callers get whatever
		 * ProductNetwork binding Koin holds rather than a new object; Koin throws if no such
		 * definition is registered.
		 */
		fun shared(): ProductNetwork = KoinPlatform.getKoin().get<ProductNetwork>()



        /**
         * Log tag and product base path referenced by retrieveAsync; the other methods pass the
         * same values as string literals, so changing the path here does not move them.
         */
        private const val TAG = "ProductNetwork"
        private const val ENDPOINT_PATH = "/api/inventory/product/"





	}

	/**
	 * Shared decoder from AppJson. Its settings, such as how unknown or missing fields are
	 * treated, decide which response bodies decode and which fall into the failure paths below.
	 */
	val json: Json = AppJson.json

	/**
	 * Callback form of retrieve. The order of checks is blank body, then HTTP status, then decode,
	 * and each failure ends with onResult(null) and a log line. Cancellation propagates without
	 * any callback.
	 */
	override suspend fun retrieve(request: RetrieveProductRequest?, onResult: (RetrieveProductResponse?) -> Unit) {
		val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")
		// delivered is set just before the decoded value is handed over. If onResult itself throws
		// at that point, the catch block logs the error but does not call onResult a second time
		// with null.
		var delivered = false
		try {
			// A new key is made every time the method runs, so calling retrieve again sends a
			// different key and is not matched to the earlier call by it.
			val idempotencyKey = IdempotencyKey.fresh()
			val r = seldaroClient.post(endPoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val raw: String = r.bodyAsText()
			// Blankness is tested before the status, so an empty error response and an empty 2xx
			// both end here with null and the same log message.
			if (raw.isBlank()) {
				SeldaroLogger.e("ProductNetwork", "retrieve: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("ProductNetwork", "retrieve: success")
			// A non-blank body with a non-2xx status is discarded; the caller only sees null, and
			// the numeric status goes to the log.
			if (!r.status.isSuccess()) {
				SeldaroLogger.e("ProductNetwork", "retrieve: HTTP ${r.status.value}")
				onResult(null)
				return
			}
			// Because the target type is declared nullable, the reified decode accepts a literal
			// JSON null and passes it on as null, the same value a failure produces. Malformed
			// JSON throws into the catch below.
			val decoded: RetrieveProductResponse? = json.decodeFromString(raw)
			delivered = true
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (error: Throwable) {
			SeldaroLogger.e("ProductNetwork", "retrieve failed: ${error.message}", error)
			if (!delivered) onResult(null)
		}
	}

	/**
	 * Callback form of create against the CREATE_PRODUCT endpoint. It follows the same blank,
	 * status, decode and delivered rules as retrieve.
	 */
	override suspend fun create(request: CreateProductRequest?, onResult: (CreateProductResponse?) -> Unit) {
		val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "CREATE_PRODUCT")
		var delivered = false
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val r = seldaroClient.post(endPoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val raw: String = r.bodyAsText()
			if (raw.isBlank()) {
				SeldaroLogger.e("ProductNetwork", "create: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("ProductNetwork", "create: success")
			if (!r.status.isSuccess()) {
				SeldaroLogger.e("ProductNetwork", "create: HTTP ${r.status.value}")
				onResult(null)
				return
			}
			// As in retrieve, a body of JSON null decodes to null and reaches the callback as
			// null.
			val decoded: CreateProductResponse? = json.decodeFromString(raw)
			delivered = true
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (error: Throwable) {
			SeldaroLogger.e("ProductNetwork", "create failed: ${error.message}", error)
			if (!delivered) onResult(null)
		}
	}

	// Posts product update and delete requests as JSON with an idempotency key and reports
	// the decoded result, or null on any failure, through a callback.


    override suspend fun update(
        request: UpdateProductRequest,
        onResult: (UpdateProductResponse?) -> Unit,
    ) {
        // Update uses runCatching instead of try/catch. The early exits use return@runCatching,
        // which ends only the lambda with a successful Unit result, so onFailure does not run on
        // those paths.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
        var delivered = false
        // runCatching catches every Throwable, cancellation included, so onFailure has to rethrow
        // CancellationException before logging. Otherwise a cancelled coroutine would carry on and
        // call onResult(null).
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) { SeldaroLogger.e("ProductNetwork", "update: null response or payload"); onResult(null); return@runCatching }
            SeldaroLogger.d("ProductNetwork", "update: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductNetwork", "update: HTTP ${response.status.value}"); onResult(null); return@runCatching }
            // The nullable serializer lets a body of JSON null pass through as a null result
            // instead of throwing.
            val parsed = json.decodeFromString(UpdateProductResponse.serializer().nullable, bodyText)
            delivered = true
            onResult(parsed)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("ProductNetwork", "update failed: ${throwable.message}", throwable)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Callback form of delete against DELETE_PRODUCT, built the same way as update: runCatching,
     * labelled early returns, and a nullable serializer for decoding.
     */
    override suspend fun delete(
        request: DeleteProductRequest,
        onResult: (DeleteProductResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "DELETE_PRODUCT")
        var delivered = false
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) { SeldaroLogger.e("ProductNetwork", "delete: null response or payload"); onResult(null); return@runCatching }
            SeldaroLogger.d("ProductNetwork", "delete: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductNetwork", "delete: HTTP ${response.status.value}"); onResult(null); return@runCatching }
            // JSON null decodes to null here, and the caller cannot tell it apart from a failure.
            val parsed = json.decodeFromString(DeleteProductResponse.serializer().nullable, bodyText)
            delivered = true
            onResult(parsed)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("ProductNetwork", "delete failed: ${throwable.message}", throwable)
            if (!delivered) onResult(null)
        }
    }


    /**
     * Callback form of blacklist. It posts to the product base path under the BLACKLIST_PRODUCT
     * name and follows the same check order and delivered rule as retrieve.
     */
    override suspend fun blacklist(request: CreateBlacklistRequest, onResult: (CreateBlacklistResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/product/",
            "BLACKLIST_PRODUCT"
        )
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText: String = response.bodyAsText()

            if (rawText.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductNetwork", "blacklist: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The explicit nullable type argument accepts JSON null as a null result.
            val decoded = json.decodeFromString<CreateBlacklistResponse?>(rawText)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is filtered inside a single Throwable catch instead of a separate
            // clause. The effect is the same: it is rethrown before any logging or callback.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductNetwork", "blacklist failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Posts to the same RETRIEVE_PRODUCT endpoint as retrieve but takes a non-null request. Apart
     * from that, it differs only in its log text, which includes the requested page.
     */
    override suspend fun fetchPaginated(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/product/",
            "RETRIEVE_PRODUCT"
        )
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText: String = response.bodyAsText()

            if (rawText.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }

            // request.page is read only for this log line; the request body sent above is the
            // whole request object.
            SeldaroLogger.d("ProductNetwork", "fetchPaginated page=${request.page}: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable decode, so JSON null reaches onResult as null.
            val decoded = json.decodeFromString<RetrieveProductResponse?>(rawText)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductNetwork", "fetchPaginated failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Result form of retrieve. The body is first read through readCappedResponseBody, then the
     * status is checked, then blankness, then decoding. Each failure therefore gets its own
     * ApiError: the reader's own failure, apiErrorForErrorBody for non-2xx, Server empty_response
     * for a blank 2xx, and Server decode_error for an undecodable 2xx. Thrown errors are
     * classified by exception type.
     */
    override suspend fun retrieveAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse?> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(ENDPOINT_PATH, "RETRIEVE_PRODUCT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                // fold is inline, so the return in onFailure leaves retrieveAsync itself with the
                // reader's failure unchanged. The value of onSuccess becomes the value of let and
                // so of the whole try.
                readCappedResponseBody(response, TAG, "retrieve").fold(
                    onFailure = { return Result.failure(it) },
                    onSuccess = { bodyText ->
                        if (!response.status.isSuccess()) {
                            SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                            // The error body is passed along with the status even when it is
                            // blank, leaving apiErrorForErrorBody to build the ApiError from both.
                            Result.failure(apiErrorForErrorBody(status, bodyText))
                        } else {
                            if (bodyText.isBlank()) {
                                SeldaroLogger.e(TAG, "retrieve: blank response body")
                                // A blank 2xx is reported as a server error carrying the real
                                // status, for example httpCode 200 or 204, rather than as a
                                // successful null.
                                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
                            } else {
                                try {
                                    // The return type allows null, but the non-null serializer is
                                    // used. A body of JSON null therefore fails here and comes
                                    // back as decode_error with the 2xx status, not as
                                    // Result.success(null).
                                    val decoded = json.decodeFromString(RetrieveProductResponse.serializer(), bodyText)
                                    SeldaroLogger.d(TAG, "retrieve: success")
                                    Result.success(decoded)
                                } catch (e: Exception) {
                                    // The catch takes Exception, which also matches
                                    // CancellationException, so cancellation is rethrown before it
                                    // can be turned into decode_error.
                                    if (e is CancellationException) throw e
                                    SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
                                }
                            }
                        }
                    }
                )
            }
        } catch (e: CancellationException) {
            // Catch clauses are tried top to bottom, and cancellation must stay first so the
            // Throwable clause cannot absorb it. For ResponseException no log call is made here;
            // TAG and the operation name are passed to apiErrorForResponseException instead.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            // A timeout becomes ApiError.Timeout, with a fixed message used when the exception has
            // none.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            // I/O errors and every other Throwable both become ApiError.Network with code
            // network_error. When e.message is null, only the default message tells the two apart.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }



    // =========================================================================
    // Create Product  (POST /api/inventory/product/)
    //
    // createAsync → Result<CreateProductResponse>
    // =========================================================================

    suspend fun createAsync(request: CreateProductRequest): Result<CreateProductResponse> {
        // Result form of create with the same check order as retrieveAsync and a non-null success
        // type. It has no override modifier, so it is reachable only through ProductNetwork, not
        // through IProductNetwork.
        val idempotencyKey = IdempotencyKey.fresh()
        val productBaseUrl = "/api/inventory/product/"
        
        val tag          = "ProductNetwork"
        val operation    = "create"
        try {
            val httpClient = seldaroClient
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor(
                    api = productBaseUrl,
                    name = "CREATE_PRODUCT"
                )
            val response = httpClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The reader is called here in its extension form on the response. getOrElse is
            // inline, so the return exits createAsync with the reader's own failure.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }

            // Non-2xx that didn't throw ResponseException — defensive guard.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // Guard against a decode exception on a blank body.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            // The nested try maps decode errors to decode_error with the 2xx status code. It
            // rethrows cancellation first because the Exception clause would also match it.
            return try {
                val value = json.decodeFromString(CreateProductResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // ResponseException is converted whole by apiErrorForResponseException, which receives
            // the tag and operation name.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are logged and reported as Timeout, with "Request timed out" used if the
            // exception message is null.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // The named arguments here are in a different order from the positional calls
            // elsewhere; naming them keeps each value on the right parameter.
            return Result.failure(
                ApiError.Network(cause = e, code = "network_error", message = e.message ?: "Network I/O error")
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(cause = e, code = "network_error", message = e.message ?: "Network request failed")
            )
        }
    }

	/**
	 * REST client for the Inventory-product API.
	 *
	 * Requests go through `seldaroClient`; JSON is handled by the central `AppJson`.
	 * Failures are returned as `Result` failures carrying an `ApiError`.
	 */


    // MARK: - POST /api/inventory/product/ (UPDATE_PRODUCT)

    override suspend fun updateAsync(request: UpdateProductRequest): Result<UpdateProductResponse> {
        // Result form of update with createAsync's check order. The URL is set inside the request
        // block with url(endpoint) instead of being passed to post. The ApiError constructors are
        // called positionally, matching the named calls elsewhere: code, message, then httpCode or
        // cause.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductNetwork"
        val op = "update"
        try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // getOrElse is inline, so this return leaves updateAsync with the reader's failure.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Non-null reified decode: JSON null or a mismatched shape ends in decode_error.
                val decoded = json.decodeFromString<UpdateProductResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // No log line precedes the mapping here; the tag and op name are handed to
            // apiErrorForResponseException.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }


    /**
     * Result form of delete. It builds the call with preparePost and then execute() rather than
     * post, and otherwise matches createAsync. failure and success are the imported
     * Result.Companion functions, so they build the same values as Result.failure and
     * Result.success.
     */
    override suspend fun deleteAsync(request: DeleteProductRequest?): Result<DeleteProductResponse> {
        val tag = "ProductNetwork"
        val operation = "delete"
        val idempotencyKey = IdempotencyKey.fresh()

        // The try is used as an expression. The inner try, as its last expression, supplies the
        // Result on the decode path, while the earlier failures leave through explicit return.
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "DELETE_PRODUCT")
            val response = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            // The reader is called in extension form; the inline getOrElse returns its failure
            // straight out of deleteAsync.
            val responseBody = response.readCappedResponseBody(tag, operation).getOrElse {
                return failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }

            try {
                // Declared non-null, so a body of JSON null fails to decode and becomes
                // decode_error.
                val envelope: DeleteProductResponse = json.decodeFromString(responseBody)
                SeldaroLogger.d(tag, "$operation: success")
                success(envelope)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                failure(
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
            // A ResponseException thrown by execute() or the body read is mapped here and, as
            // elsewhere, is not logged at this call site.
            failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

	/**
	 * [IProductNetwork] implementation using Ktor.
	 */


    override suspend fun blacklistAsync(request: CreateBlacklistRequest): Result<CreateBlacklistResponse> {
        // Each call sends a fresh Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Result form of blacklist. It posts to the product base path under BLACKLIST_PRODUCT, and
        // its checks and error mapping follow retrieveAsync.
        val tag = "ProductNetwork"
        val operation = "blacklist"

        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "BLACKLIST_PRODUCT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Here the reader is called in function form with the response as its first argument;
            // it yields the same Result<String> as the extension calls.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This inner try is the last expression of the outer try, so its success or
            // decode_error value becomes the method result.
            try {
                val decoded = json.decodeFromString<CreateBlacklistResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The Result built here is the value of the try expression, and so the return value.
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
	 * Network access for inventory products: sends the paginated product
	 * retrieval request, reads the response and maps every failure to an
	 * ApiError result.
	 */


    // =========================================================================
    // Retrieve products
    // =========================================================================

    override suspend fun fetchPaginatedAsync(request: RetrieveProductRequest): Result<RetrieveProductResponse> {
        // Posts to the same RETRIEVE_PRODUCT endpoint as retrieveAsync, but returns a non-null
        // response type. It passes fetchPaginated as the operation name to the reader, the log
        // lines and apiErrorForResponseException.
        val idempotencyKey = IdempotencyKey.fresh()
        val fn = "fetchPaginated"
        val tag = "ProductNetwork"
        return try {
            val response = seldaroClient
                .post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The extension-form reader returns early with its own failure, before the status is
            // checked.
            val body = response.readCappedResponseBody(tag, fn).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Non-null decode, so JSON null becomes decode_error with the 2xx status.
                val dto = json.decodeFromString<RetrieveProductResponse>(body)
                SeldaroLogger.d(tag, "$fn: success")
                Result.success(dto)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // fn is passed as the operation name so this mapping refers to fetchPaginated rather
            // than retrieve.
            Result.failure(apiErrorForResponseException(e, tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any remaining Throwable is reported as a network failure, with a fixed message when
            // e.message is null.
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
