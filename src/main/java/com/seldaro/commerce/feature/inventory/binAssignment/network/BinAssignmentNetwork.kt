/*
 * Sends bin-assignment operations to the REST backend as JSON POSTs and turns the replies into
 * typed responses, in two styles. The callback methods pass onResult the decoded response, or null
 * when the body is blank, the status is not 2xx or an error is caught, so a caller cannot tell
 * these cases apart. The Async methods return a Result instead and map each failure to an
 * ApiError. Error statuses go through apiErrorForErrorBody, blank or undecodable 2xx bodies become
 * ApiError.Server, timeouts become ApiError.Timeout and other throws become ApiError.Network.
 * Every method sends a fresh Idempotency-Key per call and rethrows CancellationException so
 * coroutine cancellation is not swallowed.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentResponse
import io.ktor.client.statement.HttpResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.network.rest.seldaroClient
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlin.Result
import kotlinx.serialization.decodeFromString
import io.ktor.client.request.request

/**
 * Network calls that create and update bin assignments.
 */
internal class BinAssignmentNetwork internal constructor() : BaseNetwork(), IBinAssignmentNetwork {

    companion object {
        /**
         * Resolves the instance from the global Koin container rather than constructing one;
         * Koin's get throws if no BinAssignmentNetwork definition is registered, so the module
         * must be loaded before the first call.
         */
        fun shared(): BinAssignmentNetwork = KoinPlatform.getKoin().get<BinAssignmentNetwork>()








    }

    /**
     * Serializer used by every Async method; the callback methods decode with decoder instead, so
     * changing this has no effect on create, update, delete, retrieve or the two list calls.
     */
    private val json = AppJson.json

    /**
     * Callback-style create: suspends until the reply body is read, then calls onResult with the
     * decoded response on a 2xx non-blank body and with null on every other path inside the try.
     */
    override suspend fun create(
        request: CreateBinAssignmentRequest,
        onResult: (CreateBinAssignmentResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try, so an exception from SeldaroConfig reaches the
        // caller directly instead of being logged and turned into onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "create")
        try {
            // Drawn once per call before the request is built, so two create calls with the same
            // request carry different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check runs before the status check, so an error status with an empty body
            // is logged as a missing payload rather than as an HTTP error; the caller gets null
            // either way. Whitespace-only bodies also count as blank.
            if (body.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BinAssignmentNetwork", "create: success")
            // isSuccess covers 200 through 299; for example, a 409 with a JSON error body yields
            // onResult(null) here and that body is dropped without being decoded.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to a nullable type lets a literal null body pass through as onResult(null);
            // a 2xx body that does not fit the response shape throws and is handled by the catch
            // below.
            onResult(decoder.decodeFromString<CreateBinAssignmentResponse?>(body))
        } catch (e: Throwable) {
            // On the JVM the coroutine CancellationException is this JDK type, so the Throwable
            // catch would otherwise absorb cancellation; rethrowing it keeps the calling coroutine
            // cancellable.
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as create against the update method name: null for blank bodies, non-2xx statuses
     * and caught errors, otherwise the decoded response.
     */
    override suspend fun update(
        request: UpdateBinAssignmentRequest,
        onResult: (UpdateBinAssignmentResponse?) -> Unit
    ) {
        // As in create, this lookup sits outside the try, so its exceptions propagate to the
        // caller rather than reaching onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("BinAssignmentNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument lets a literal null body reach the callback as null, the
            // same value the failure paths deliver.
            onResult(decoder.decodeFromString<UpdateBinAssignmentResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Bin assignment network client: the delete and retrieve calls
     * that post a request to the bin-assignment endpoint and decode its reply.
     */

    override suspend fun delete(
        request: DeleteBinAssignmentRequest,
        onResult: (DeleteBinAssignmentResponse?) -> Unit
    ) {
        // Unlike create and update, the endpoint lookup is inside this try, so a configuration
        // failure is logged and reported as onResult(null).
        try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "delete")
            val idempotency = IdempotencyKey.fresh()
            // post with the URL as an argument sets both the address and the POST verb, so no
            // explicit method assignment is needed here.
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            // Checked ahead of the status, so an empty error reply is logged as a missing payload;
            // whitespace-only text counts as blank.
            if (responseText.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("BinAssignmentNetwork", "delete: success")
            // The if/else replaces the early return used in create; both branches end the method
            // with a single onResult call.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
            } else {
                // A 2xx body that is valid JSON but does not match DeleteBinAssignmentResponse
                // throws here and ends in the catch below with onResult(null).
                val result = decoder.decodeFromString<DeleteBinAssignmentResponse?>(responseText)
                onResult(result)
            }
        } catch (e: Throwable) {
            // Cancellation must propagate to the calling coroutine
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Fetches one assignment through the get method name of the bin-assignment endpoint, even
     * though the HTTP verb is POST; reply handling follows delete step for step.
     */
    override suspend fun retrieve(
        request: RetrieveBinAssignmentRequest,
        onResult: (RetrieveBinAssignmentResponse?) -> Unit
    ) {
        try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "get")
            // A read still carries an Idempotency-Key; every method here sends the header
            // regardless of operation.
            val idempotency = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotency)
                setBody(request)
            }
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.e("BinAssignmentNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("BinAssignmentNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("BinAssignmentNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
            } else {
                // Decoded into the nullable response type, so a literal null body and every
                // failure path reach onResult as the same null.
                val result = decoder.decodeFromString<RetrieveBinAssignmentResponse?>(responseText)
                onResult(result)
            }
        } catch (e: Throwable) {
            // Cancellation must propagate to the calling coroutine
            if (e is CancellationException) throw e
            SeldaroLogger.e("BinAssignmentNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Network class for bin assignments. The list calls post a request and
     * decode the bin assignment response.
     */

  override suspend fun listByLocation(
    request: RetrieveBinAssignmentsByLocationRequest?,
    onResult: (RetrieveBinAssignmentsResponse?) -> Unit
  ) {

    // Lists assignments for a location with the same reply handling as create; the endpoint is
    // resolved before the try, so its exceptions propagate to the caller.
    val logTag = "BinAssignmentNetwork"

    val apiName = "/api/bin-assignment/"
    // The endpoint method name is hyphenated, while the log messages use the camelCase
    // listByLocation, so searching logs and routes needs both forms.
    val methodName = "list-by-location"

    val endPoint =
      SeldaroConfig.shared().getRestApiEndPointFor(apiName, methodName)

    try {
      val idempotencyKey = IdempotencyKey.fresh()

      val httpResponse = seldaroClient.post {
        method = HttpMethod.Post
        url(endPoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }

      val decodedString = httpResponse.bodyAsText()

      // As in the other callback methods, blankness is tested before status, so an empty error
      // reply is logged as a missing payload.
      if (decodedString.isBlank()) {
        SeldaroLogger.e(
          logTag,
          "listByLocation: null response or payload"
        )
        onResult(null)
        return
      }

      SeldaroLogger.d(
        logTag,
        "listByLocation: success"
      )

      // Any status outside 200 through 299 ends here with null; for example, a 500 with a JSON
      // error body never reaches the decoder.
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(
          logTag,
          "listByLocation: HTTP ${httpResponse.status.value}"
        )
        onResult(null)
        return
      }

      // The explicit nullable serializer is equivalent to the reified nullable type used in
      // create, so a literal null body becomes onResult(null).
      val result =
        decoder.decodeFromString(
          RetrieveBinAssignmentsResponse.serializer().nullable,
          decodedString
        )

      onResult(result)
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      SeldaroLogger.e(logTag, "listByLocation failed: ${e.message}", e)
      onResult(null)
    }
  }

  /**
   * Mirrors listByLocation for the list-by-product method; both decode into
   * RetrieveBinAssignmentsResponse, so a caller receives the same shape from either.
   */
  override suspend fun listByProduct(
    request: RetrieveBinAssignmentsByProductRequest?,
    onResult: (RetrieveBinAssignmentsResponse?) -> Unit
  ) {

    val logTag = "BinAssignmentNetwork"

    val apiName = "/api/bin-assignment/"
    val methodName = "list-by-product"

    // Resolved outside the try, so a configuration exception propagates to the caller instead of
    // producing onResult(null).
    val endPoint =
      SeldaroConfig.shared().getRestApiEndPointFor(apiName, methodName)

    try {
      val idempotencyKey = IdempotencyKey.fresh()

      val httpResponse = seldaroClient.post {
        method = HttpMethod.Post
        url(endPoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }

      val decodedString = httpResponse.bodyAsText()

      // Blank or whitespace-only text ends the call with null before the status is looked at.
      if (decodedString.isBlank()) {
        SeldaroLogger.e(
          logTag,
          "listByProduct: null response or payload"
        )
        onResult(null)
        return
      }

      SeldaroLogger.d(
        logTag,
        "listByProduct: success"
      )

      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(
          logTag,
          "listByProduct: HTTP ${httpResponse.status.value}"
        )
        onResult(null)
        return
      }

      // A 2xx body that fails to match the response shape throws here and is reported as null by
      // the catch below.
      val result =
        decoder.decodeFromString(
          RetrieveBinAssignmentsResponse.serializer().nullable,
          decodedString
        )

      onResult(result)
    } catch (e: Throwable) {
      if (e is CancellationException) throw e
      SeldaroLogger.e(logTag, "listByProduct failed: ${e.message}", e)
      onResult(null)
    }
  }

    /**
     * Network client for bin assignments: creates a bin assignment, maps the HTTP
     * outcome to a Result, and provides the shared instance from Koin.
     */


    override suspend fun createAsync(request: CreateBinAssignmentRequest
    ): Result<CreateBinAssignmentResponse> {

        // Result-based create; the key is drawn outside the try, so an exception from
        // IdempotencyKey.fresh propagates instead of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()

        val tag = "BinAssignmentNetwork"
        val op = "create"

        return try {

            val client = seldaroClient

            // The endpoint lookup is inside this try, so a configuration exception is caught by
            // the Throwable branch and reported as a network_error.
            val httpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "create")
            ) {
                contentType(ContentType.Application.Json)

                header(
                    "Idempotency-Key",
                    idempotencyKey
                )
                setBody(request)
            }

            val status = httpResponse.status.value
            // The body is read before the status is checked so the error mapping can see it;
            // readCappedResponseBody returns a Result, and its failure is returned unchanged,
            // skipping all the mapping below.
            val bodyText = httpResponse.readCappedResponseBody(tag, op)
                .getOrElse {
                    return Result.failure(it)
                }

            // Status comes before blankness here, the reverse of the callback methods; for
            // example, a 500 with an empty body goes to apiErrorForErrorBody, while a 200 with an
            // empty body becomes empty_response.
            if (!httpResponse.status.isSuccess()) {

                SeldaroLogger.e(tag, "$op: HTTP error ($status)")

                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }

            // Only 2xx replies reach this check; a blank body yields ApiError.Server with code
            // empty_response and the actual status, for example 204.
            if (bodyText.isBlank()) {

                SeldaroLogger.e(tag, "$op: blank response body")

                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status
                    )
                )
            }

            // The inner try separates decode failures from transport ones, so a malformed 2xx body
            // becomes decode_error instead of falling through to the outer network_error branch.
            // Cancellation is rethrown first because the Exception clause would otherwise catch
            // it.
            val decoded = try {

                // The target type is non-nullable, so a literal null body fails here and becomes
                // decode_error, unlike the callback methods, which pass null through.
                json.decodeFromString<CreateBinAssignmentResponse>(
                    bodyText
                )

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(
                    tag,
                    "$op: 2xx body failed to decode: ${e.message}",
                    e
                )

                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }

            SeldaroLogger.d(tag, "$op: success")

            Result.success(decoded)

        } catch (e: CancellationException) {
            // The catches run from specific to general; cancellation is handled first because it
            // is also an Exception and would otherwise reach the final Throwable branch.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for error statuses only when the client validates
            // responses; whenever it is thrown, apiErrorForResponseException builds the ApiError
            // from it, the tag and the operation name.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // The message falls back to a fixed text when the exception carries none, so the
            // ApiError message is never null.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Any throwable not matched above, including one from the endpoint lookup, is reported
            // as ApiError.Network with code network_error.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Network client for bin assignment requests.


    override suspend fun updateAsync(request: UpdateBinAssignmentRequest): Result<UpdateBinAssignmentResponse> {
        // Same outcomes as createAsync, but arranged as a when on the status, with each branch
        // reading the capped body itself and returning a read failure unchanged.
        val tag = "BinAssignmentNetwork"
        val action = "update"
        // Drawn before the try, so an exception here propagates to the caller rather than becoming
        // a failed Result.
        val idKey = IdempotencyKey.fresh()

        return try {
            val http = seldaroClient
            // action is both the endpoint method name and the log operation, so renaming it
            // changes the URL as well as the log text.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/",action)
            val response = http.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idKey)
                setBody(request)
            }

            val statusCode = response.status.value
            when {
                response.status.isSuccess() -> {
                    // A read failure returns from the whole method through the non-local return in
                    // getOrElse, not just from this branch.
                    val bodyText = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }

                    // Only reached on 2xx; a blank body is reported as empty_response with the
                    // real status, for example 200.
                    if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$action: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = statusCode
                            )
                        )
                    }

                    // This try is the last expression of the branch, so its Result is the value of
                    // the when and therefore of the outer try and the method.
                    try {
                        val decoded: UpdateBinAssignmentResponse = json.decodeFromString(bodyText)
                        SeldaroLogger.d(tag, "$action: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = statusCode
                            )
                        )
                    }
                }
                else -> {
                    // Error replies are read and handed to apiErrorForErrorBody with their status,
                    // for example 404 with whatever capped text the server sent.
                    val bodyText = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }
                    SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Called in extension form here, whereas createAsync passes the exception as the first
            // argument; both receive the tag and operation name.
            Result.failure(e.apiErrorForResponseException(tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Bin assignment network client: implements the delete request,
     * sending it with an idempotency key and mapping every outcome to a Result.
     */


    override suspend fun deleteAsync(
        request: DeleteBinAssignmentRequest
    ): Result<DeleteBinAssignmentResponse> {
        // The key, tag and action are fixed before the try; only the request and the reply
        // handling are guarded.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BinAssignmentNetwork"
        val action = "delete"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Takes the response as an argument rather than as a receiver; as in the other Async
            // methods, a read failure is returned directly.
            val body = readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }
            // Error statuses are mapped before the blank check, so an empty error reply still goes
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This try is the last expression of the outer try, so its Result is what the method
            // returns.
            try {
                val decoded = json.decodeFromString<DeleteBinAssignmentResponse>(body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                // Carries the actual 2xx status, so a caller can tell a decode failure on 200 from
                // one on another success code.
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }



    /** Posts the request to the bin assignment endpoint and decodes the reply. */
    override suspend fun retrieveAsync(request: RetrieveBinAssignmentRequest): Result<RetrieveBinAssignmentResponse> {
        // The key is typed as String, matching how every method passes it to the header.
        val idemKey: String = IdempotencyKey.fresh()
        // Logging: track lifecycle + errors.
        val tag = "BinAssignmentNetwork";
        val op = "retrieve"
        // Call the backend and map the result into a Result type.
        try {
            val client = seldaroClient
            val path = "/api/bin-assignment/"
            // Retrieval uses the get method name on the endpoint, while the request itself is
            // still a POST.
            val method = "get"
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor(path, method)
            // Setting the URL inside the builder is equivalent to passing it to post as an
            // argument, as the other Async methods do.
            val httpResponse: HttpResponse = client.post {
                this.url(url)
                this.contentType(ContentType.Application.Json)
                this.header("Idempotency-Key", idemKey)
                setBody(request)
            }
            // Kept as the status object, so its numeric value is taken at each place it is
            // reported.
            val status = httpResponse.status
            val bodyText = httpResponse.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // status check
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status.value
                    )
                )
            }
            // Every branch uses an explicit return because the outer try is a statement here, not
            // the method's value as in the other Async methods.
            return try {
                // The explicit non-nullable serializer means a literal null body fails here and is
                // reported as decode_error.
                val decoded = json.decodeFromString(RetrieveBinAssignmentResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each catch returns its own Result because the surrounding try is not an expression.
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }



    // Lists bin assignments for a location and maps HTTP, decode and
    // network failures to a failed Result.
    public override suspend fun listByLocationAsync(
        request: RetrieveBinAssignmentsByLocationRequest,
    ): Result<RetrieveBinAssignmentsResponse> {
        // method is only the log operation name; the endpoint uses the hyphenated
        // list-by-location, and TAG is the file-level constant with the same text as the local
        // tags elsewhere.
        val method = "listByLocation"
        val idempotencyKey = IdempotencyKey.fresh()
        // Starts at 0 and is set as soon as the response arrives; every later read comes after
        // that assignment and the catch branches never read it, so 0 is never reported.
        var httpStatusCode = 0
        return try {
            // request with the method set to Post is the general form of the post helper the other
            // methods use.
            val response: HttpResponse =
                seldaroClient.request(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/bin-assignment/",
                        "list-by-location",
                    ),
                ) {
                    this.method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            httpStatusCode = response.status.value

            // A read failure ends the method here with the error from readCappedResponseBody,
            // before the status or body is inspected.
            val bodyText =
                readCappedResponseBody(response, TAG, method).getOrElse {
                    return Result.failure(it)
                }

            // Error statuses are mapped before the blank check, so an empty 503 reply still goes
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$method: HTTP error ($httpStatusCode)")
                return Result.failure(apiErrorForErrorBody(httpStatusCode, bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatusCode)
                )
            }

            val decoded =
                try {
                    // Decoded into the non-nullable type, so a literal null body becomes
                    // decode_error.
                    json.decodeFromString<RetrieveBinAssignmentsResponse>(bodyText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = httpStatusCode)
                    )
                }

            SeldaroLogger.d(TAG, "$method: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The operation name passed here is the camelCase log name, not the hyphenated
            // endpoint method name.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }



    /**
     * Accepts a nullable request, unlike listByLocationAsync, and passes it to setBody unchanged;
     * reply handling matches the other Async methods.
     */
    override suspend fun listByProductAsync(request: RetrieveBinAssignmentsByProductRequest?): Result<RetrieveBinAssignmentsResponse> {
        // A fresh key per call lets the server detect retried requests.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BinAssignmentNetwork"
        val operation = "listByProduct"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/bin-assignment/", "list-by-product")

            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The read returns a Result that is checked in two steps below instead of with
            // getOrElse.
            val bodyTextResult = response.readCappedResponseBody(tag, operation)
            // onFailure returns from the whole method, so the getOrThrow on the next line only
            // ever sees a success and cannot throw.
            bodyTextResult.onFailure { return Result.failure(it) }
            val bodyText = bodyTextResult.getOrThrow()

            // Status is checked before blankness, so an empty error reply still goes through
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(
                        statusCode,
                        bodyText
                    )
                )
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            // This try is the final expression of the outer try, so its Result is returned from
            // the method.
            try {
                val responseObj = json.decodeFromString<RetrieveBinAssignmentsResponse>(bodyText)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(responseObj)
            } catch (ce: CancellationException) {
                throw ce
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
        } catch (ce: CancellationException) {
            // Rethrown before the broader catches because cancellation would otherwise be reported
            // as network_error by the Throwable branch.
            throw ce
        } catch (e: ResponseException) {
            // Maps a ResponseException with the tag and the camelCase operation name.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            // Last resort: any throwable not matched above becomes ApiError.Network with a fixed
            // fallback message when the exception has none.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}

/**
 * File-level tag read only by listByLocationAsync; every other method builds the same string in a
 * local variable, so changing one does not change the other.
 */
private const val TAG: String = "BinAssignmentNetwork"
