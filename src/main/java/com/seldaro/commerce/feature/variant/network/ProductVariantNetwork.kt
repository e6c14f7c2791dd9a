/*
 * Sends product-variant and variant-group requests to the inventory REST service as JSON POSTs and
 * turns each reply into either a callback value or a Result. Every operation resolves its URL
 * through SeldaroConfig from a path and an operation name, mints a fresh Idempotency-Key, posts
 * the request through the shared seldaroClient and decodes the reply text with the AppJson
 * instance held in json. The callback methods report every handled failure as a null passed to
 * onResult. The Async methods read a capped body and map each failure onto a typed ApiError inside
 * Result.failure. Both families rethrow coroutine cancellation instead of reporting it, and no
 * method depends on another having run first.
 */
package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import io.ktor.client.request.post
import io.ktor.client.request.url
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
import io.ktor.client.request.preparePost
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.serialization.decodeFromString
import io.ktor.client.request.request

/**
 * Has no mutable fields; json is its only instance property, so each call works only from its
 * arguments and locals. The callback methods take nullable requests and return Unit, while the
 * Async methods take non-null requests and return a Result.
 */
class ProductVariantNetwork() : IProductVariantNetwork {
    companion object {
        /**
         * Log tag read by retrieveVariants, createVariant and retrieveGroupsAsync; the other
         * methods pass the same text as a literal or through logTag.
         */
        private const val TAG = "ProductVariantNetwork"
        /**
         * Resolves the instance from SeldaroKoin rather than constructing one, so callers get
         * whatever binding the DI graph holds for this type.
         */
        fun shared(): ProductVariantNetwork = SeldaroKoin.get()








        /**
         * Same text as TAG; updateVariantAsync uses it for its log lines and for its capped body
         * read.
         */
        private const val logTag = "ProductVariantNetwork"



        /**
         * This path and ENDPOINT_RETRIEVE_VARIANT_GROUP are read only by retrieveGroupsAsync; the
         * callback retrieveGroups passes the same two values as literals.
         */
        private const val INVENTORY_API = "/api/inventory/variantGroup/"
        private const val ENDPOINT_RETRIEVE_VARIANT_GROUP = "RETRIEVE_VARIANT_GROUP"




    }

    /**
     * Builds the request with prepareRequest, executes it, reads the whole body as text, then
     * checks blankness, then status, then decodes. Each path through the try block ends in a
     * single onResult call.
     */
    override suspend fun retrieveVariants(
        request: RetrieveProductVariantRequest?,
        onResult: (RetrieveProductVariantResponse?) -> Unit
    ) {
        // Resolved before the try, so an exception from SeldaroConfig reaches the caller instead
        // of becoming onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variant/",
            "RETRIEVE_VARIANT"
        )
        try {
            // Minted on every invocation, so a caller that retries by calling this method again
            // sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()

            // prepareRequest only builds an HttpStatement from the block; nothing goes over the
            // network until execute() runs.
            val httpStatement: HttpStatement = seldaroClient.prepareRequest(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val response = httpStatement.execute()

            // The full body is read with no size cap, unlike the Async methods, which go through
            // readCappedResponseBody.
            val body = response.bodyAsText()
            // Blankness is tested before the status, so an error reply with an empty body is
            // logged as a blank body rather than as an HTTP error. For example, a 500 with no body
            // reaches the blank-body branch and never logs the status code.
            if (body.isNotBlank()) {
                SeldaroLogger.d(TAG, "retrieveVariants: success")
                if (response.status.isSuccess()) {
                    // The target type is nullable, so a 2xx body holding the JSON literal null
                    // decodes to null and onResult receives null. Malformed JSON throws and ends
                    // in the Throwable handler below.
                    val decoded: RetrieveProductVariantResponse? = json.decodeFromString(body)
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "retrieveVariants: HTTP ${response.status.value}")
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "retrieveVariants: blank response body")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // CancellationException must be rethrown ahead of the Throwable clause, which would
            // otherwise turn a cancelled coroutine into an ordinary onResult(null).
            throw e
        } catch (e: Throwable) {
            // Catches I/O errors, timeouts and decode errors alike. A throw from inside the
            // onResult call in the try also lands here, and the callback is then invoked a second
            // time with null.
            SeldaroLogger.e(TAG, "retrieveVariants failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows the same steps as retrieveVariants. It shares the variant path with it, so the
     * CREATE_VARIANT name given to getRestApiEndPointFor is the only input that selects a
     * different endpoint.
     */
    override suspend fun createVariant(
        request: CreateProductVariantRequest?,
        onResult: (CreateProductVariantResponse?) -> Unit
    ) {
        // Outside the try, as in retrieveVariants, so a configuration failure propagates to the
        // caller.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variant/",
            "CREATE_VARIANT"
        )
        try {
            // A new key per call; nothing ties this key to an earlier attempt with the same
            // request.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpStatement: HttpStatement = seldaroClient.prepareRequest(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val response = httpStatement.execute()

            val body = response.bodyAsText()
            // Same order as retrieveVariants: blankness first, status second.
            if (body.isNotBlank()) {
                SeldaroLogger.d(TAG, "createVariant: success")
                if (response.status.isSuccess()) {
                    // A nullable decode, so a 2xx body of null yields onResult(null) without any
                    // error being logged.
                    val decoded: CreateProductVariantResponse? = json.decodeFromString(body)
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "createVariant: HTTP ${response.status.value}")
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "createVariant: blank response body")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // Rethrown before the Throwable clause so that cancellation ends the coroutine instead
            // of being reported as a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "createVariant failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Every decode in this class goes through this instance. It is set at construction, so it is
     * ready before any method runs, even though it is declared after the first methods that use
     * it.
     */
    val json: Json = AppJson.json

    // Network client for product variants: each request posts its body with a fresh
    // idempotency key and reports the decoded result, or null on failure.


    override suspend fun bulkCreateVariants(
        request: BulkCreateProductVariantRequest?,
        onResult: (BulkCreateProductVariantResponse?) -> Unit
    ) {
        // Resolved outside the try, so exceptions from SeldaroConfig escape to the caller.
        val url =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "BULK_CREATE_VARIANT")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // post {} already fixes the method to POST. Inside the block, url(url) calls the
            // builder's url function with the local string resolved above.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Early returns replace the nested ifs of retrieveVariants but keep the same order,
            // with the blank check before the status check.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "bulkCreateVariants: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The explicit nullable type argument lets a 2xx body of null reach onResult as null.
            onResult(json.decodeFromString<BulkCreateProductVariantResponse?>(body))
        } catch (t: Throwable) {
            // A single Throwable clause with a type test, equivalent to a separate
            // CancellationException clause placed before it.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same flow as bulkCreateVariants, differing only in the UPDATE_VARIANT operation name and the
     * request and response types.
     */
    override suspend fun updateVariant(
        request: UpdateProductVariantRequest?,
        onResult: (UpdateProductVariantResponse?) -> Unit
    ) {
        // Resolved before the try, so configuration errors propagate instead of producing
        // onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "UPDATE_VARIANT")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read in full and uncapped; an empty or whitespace-only reply takes the blank branch
            // whatever the status.
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateVariant: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<UpdateProductVariantResponse?>(body))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "updateVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * [IProductVariantNetwork] over Ktor and kotlinx.serialization via the shared [seldaroClient].
     * Each call POSTs JSON with a fresh Idempotency-Key; the callback gets null on a blank body,
     * a non-success status or any failure other than cancellation, which is rethrown.
     */


    /** POST {base}/api/inventory/variant/ with a fresh Idempotency-Key. */
    override suspend fun deleteVariant(
        request: DeleteProductVariantRequest?,
        onResult: (DeleteProductVariantResponse?) -> Unit
    ) {
        // Outside the try, like the other callback methods, so this lookup can throw to the
        // caller.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // The explicit HttpResponse type documents what post returns; the body below is read
            // from it only once.
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }   // setBody(T?) overload handles a null (absent) request body
            val bodyText = response.bodyAsText()
            // Blank is checked before success, so an empty 404 is logged as a blank body.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteVariant: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "deleteVariant: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteVariant: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // serializer().nullable is the explicit form of the nullable decode. For example, a
            // body of null with status 200 gives onResult(null), while {} decodes only if every
            // required field of DeleteProductVariantResponse has a default.
            onResult(
                json.decodeFromString(
                    DeleteProductVariantResponse.serializer().nullable,
                    bodyText
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is caught ahead of the general Throwable clause so that it propagates.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("ProductVariantNetwork", "deleteVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

    /** POST {base}/api/inventory/variantGroup/ with a fresh Idempotency-Key. */
    override suspend fun retrieveGroups(
        request: RetrieveVariantGroupRequest?,
        onResult: (RetrieveVariantGroupResponse?) -> Unit
    ) {
        // These literals equal INVENTORY_API and ENDPOINT_RETRIEVE_VARIANT_GROUP, which
        // retrieveGroupsAsync uses instead.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variantGroup/", "RETRIEVE_VARIANT_GROUP")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }   // setBody(T?) overload handles a null (absent) request body
            // An uncapped text read, as in every callback method.
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "retrieveGroups: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "retrieveGroups: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "retrieveGroups: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable decode, so a JSON null body reports null with no error log.
            onResult(
                json.decodeFromString(
                    RetrieveVariantGroupResponse.serializer().nullable,
                    bodyText
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("ProductVariantNetwork", "retrieveGroups failed: ${t.message}", t)
            onResult(null)
        }
    }

    // Posts variant groups to the inventory API and reports the decoded result through a callback.


    override suspend fun createGroup(
        request: CreateVariantGroupRequest?,
        onResult: (CreateVariantGroupResponse?) -> Unit,
    ) {
        // Resolved before the try, so exceptions from the configuration lookup are not turned into
        // onResult(null).
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variantGroup/", "CREATE_VARIANT_GROUP")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // post(endPoint) takes the URL as an argument, and the post builder sets the method,
            // so the block only adds the content type, the key and the body.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "createGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<CreateVariantGroupResponse?>(body))
        } catch (ex: Throwable) {
            // An instanceof test inside a single Throwable clause keeps cancellation propagating.
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("ProductVariantNetwork", "createGroup failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    /**
     * Same flow as createGroup, using the UPDATE_VARIANT_GROUP operation name.
     */
    override suspend fun updateGroup(
        request: UpdateVariantGroupRequest?,
        onResult: (UpdateVariantGroupResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variantGroup/", "UPDATE_VARIANT_GROUP")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // URL passed as an argument; post fixes the method to POST.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Nullable decode: a 2xx body of null gives onResult(null).
            onResult(json.decodeFromString<UpdateVariantGroupResponse?>(body))
        } catch (ex: Throwable) {
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("ProductVariantNetwork", "updateGroup failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    /**
     * Default [IProductVariantNetwork] backed by the shared Ktor client.
     *
     * Endpoints:
     *
     *   POST /api/inventory/variant
     *   POST /api/inventory/variantGroup/   — used for both update and delete.
     */


    override suspend fun deleteGroup(
        request: DeleteVariantGroupRequest?,
        onResult: (DeleteVariantGroupResponse?) -> Unit,
    ) {
        // Named arguments show which string is the path (api) and which is the operation name.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/inventory/variantGroup/",
            name = "DELETE_VARIANT_GROUP",
        )
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            // preparePost only builds the statement; the request is sent when execute() is called
            // on the next line.
            val statement: HttpStatement = client.preparePost {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val resp = statement.execute()
            val text = resp.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteGroup: blank response body")
                // Two statements share the line: the callback runs first, then return skips the
                // status check and the decode.
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "deleteGroup: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteGroup: HTTP ${resp.status.value}")
                onResult(null); return
            }
            onResult(json.decodeFromString(DeleteVariantGroupResponse.serializer().nullable, text))
        } catch (t: Throwable) {
            // The fully qualified name is the same type as the imported CancellationException.
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "deleteGroup failed: ${t.message}", t)
            onResult(null)
        }
    }



    /**
     * Posts the request, reads a capped body, then maps the outcome in order: a failed read, a
     * non-2xx status, a blank 2xx body, a decode failure, success. Thrown exceptions are
     * classified by type in the outer handlers. Unlike retrieveVariants, the request is non-null
     * and a failure carries an ApiError instead of null.
     */
    override suspend fun retrieveVariantsAsync(
        request: RetrieveProductVariantRequest
    ): Result<RetrieveProductVariantResponse> {
        val tag = "ProductVariantNetwork"
        val op = "retrieveVariants"
        // Minted before the try, so an exception from IdempotencyKey.fresh reaches the caller
        // rather than becoming Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Inside the try, unlike in the callback form, so a lookup failure ends in the
            // Throwable clause as ApiError.Network.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "RETRIEVE_VARIANT")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status is inspected, so error replies are also bounded.
            // getOrElse runs an inline lambda, so its return leaves retrieveVariantsAsync itself
            // and passes on the read's failure unchanged.
            val bodyText = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // A non-2xx status is mapped from the status and the capped text. For example, a 404
            // with a JSON error body becomes apiErrorForErrorBody(404, thatText).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }

            // Reached only on success, so an empty 204 reply becomes ApiError.Server with
            // empty_response and httpCode 204.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The target type is non-null, so a 2xx body of null fails here and yields
                // decode_error, whereas retrieveVariants would report null.
                val out = json.decodeFromString<RetrieveProductVariantResponse>(bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(out)
            } catch (e: CancellationException) {
                // Needed because CancellationException is a subclass of Exception, so the
                // Exception clause below would otherwise catch it.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Raised only when the client throws on non-2xx statuses. The mapping, and any
            // logging, is left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Listed before the IOException clause, so a timeout that is also an IOException is
            // classified as Timeout rather than Network.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures carry network_error and keep the exception as cause; a null
            // message falls back to fixed text.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The fallback also covers failures in the configuration lookup and in request
            // serialization, all reported as network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Raw transport. Returns [CreateProductVariantResponse] strictly.
     *
     * Non-2xx bodies are mapped to [ApiError] via [apiErrorForErrorBody]; 2xx bodies that fail
     * to decode are mapped to [ApiError.Server]. Coroutine cancellation (`CancellationException`)
     * is rethrown so structured concurrency keeps working.
     */


    override suspend fun createVariantAsync(request: CreateProductVariantRequest): Result<CreateProductVariantResponse> {
        // Minted before the try, so a failure in IdempotencyKey.fresh is not wrapped in a Result.
        val idemKey: String = IdempotencyKey.fresh()

        val tag = "ProductVariantNetwork"
        val operation = "createVariant"
        // Starts at 0 and is overwritten as soon as a response arrives. The error paths that read
        // it all run after that assignment.
        var statusCode = 0

        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "CREATE_VARIANT")

            // preparePost builds the statement and execute() sends it in the same expression,
            // which yields the HttpResponse.
            val response: HttpResponse = client.preparePost {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                // Idempotency key for the create call.
                header("Idempotency-Key", idemKey)
                setBody(request)
            }.execute()
            statusCode = response.status.value

            // onFailure returns from createVariantAsync with the read's failure, so getOrThrow on
            // the next step only ever sees a success.
            val bodyResult = response.readCappedResponseBody(tag, operation)
            bodyResult.onFailure{ return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                // Maps a non-2xx status with the capped body. For example, a 422 with a validation
                // payload goes to apiErrorForErrorBody(422, body).
                return Result.failure(apiErrorForErrorBody(response.status.value, body))
            }
            // Checked only after success: an empty 200 gives empty_response with httpCode 200.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = response.status.value)
                )
            }
            return try {
                // A strict, non-null decode; a missing required field or a null body becomes
                // decode_error carrying statusCode.
                val resp: CreateProductVariantResponse = json.decodeFromString(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(resp)
            } catch (e: CancellationException) {
                // Rethrown first because the Exception clause below would otherwise capture
                // cancellation.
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
            // Delegates classification to apiErrorForResponseException and returns that error as
            // the failure.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // This clause comes before the IOException clause, so timeouts keep their own error
            // type.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }



    /**
     * Same mapping order as createVariantAsync. It declares a separate result value whose decode
     * failure returns early, so the success log and Result.success run only after a clean decode.
     */
    override suspend fun bulkCreateVariantsAsync(request: BulkCreateProductVariantRequest): Result<BulkCreateProductVariantResponse> {
        val tag = "ProductVariantNetwork"
        val operation = "bulkCreateVariants"
        val idempotencyKey = IdempotencyKey.fresh()
        // Updated from the response right after the POST and used for every ApiError built later.
        var statusCode = 0
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variant/",
                "BULK_CREATE_VARIANT"
            )

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            statusCode = response.status.value
            // The function-call form of the capped read; a failure leaves bulkCreateVariantsAsync
            // with that failure through the inline lambda's return.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                // Non-2xx replies are turned into an ApiError from statusCode and the capped body.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // A blank body on a success status is treated as a server error, not as an empty
                // success.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // The catch branch returns from the whole function, so result only ever holds a
            // decoded response.
            val result = try {
                // Uses the non-nullable serializer, so a null body or malformed JSON goes to
                // decode_error.
                json.decodeFromString(BulkCreateProductVariantResponse.serializer(), body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }

            // Reached only after a successful decode, so this log line means the response parsed.
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(result)
        } catch (ce: CancellationException) {
            // Cancellation must propagate instead of becoming a failed Result.
            throw ce
        } catch (e: ResponseException) {
            // Mapping for client-raised status exceptions is delegated, using this method's tag
            // and operation name.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Caught before the IOException clause, which keeps the timeout classification.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // Treats I/O failures as network errors, with the original exception as cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Any remaining exception, including configuration or serialization failures inside
            // the try, becomes network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Production Ktor implementation of [IProductVariantNetwork].
     *
     * Flow:
     * - `updateVariantAsync(...)`: POST
     *   `/api/inventory/variant/` with a fresh idempotency key, decode
     *   `UpdateProductVariantResponse` or map a typed [ApiError].
     *
     * The body is read via the shared capped [readCappedResponseBody]; on non-2xx responses it is decoded into
     * an [ApiError] via [apiErrorForErrorBody].
     */


    // MARK: - Update variant

    override suspend fun updateVariantAsync(
        request: UpdateProductVariantRequest,
    ): Result<UpdateProductVariantResponse> {
        // ONE idempotency key per logical request, minted eagerly and held for the whole call.
        val idempotencyKey = IdempotencyKey.fresh()

        // The try is an expression whose value is the Result, except where an explicit return
        // leaves earlier.
        return try {
            val client = seldaroClient
            // Resolved inside the try, so a configuration failure becomes ApiError.Network.
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/variant/", "UPDATE_VARIANT")
            // post {} fixes POST; the URL is applied inside the block with url(endpoint).
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured once and reused for the error body mapping, the empty_response error and
            // the decode_error.
            val code = response.status.value

            // Capped read BEFORE the success check, so the diagnostic error path is
            // bounded too.
            val rawBody = readCappedResponseBody(response, logTag, "updateVariant")
                .getOrElse { return Result.failure(it) }

            // Non-2xx replies are mapped with the capped body; for example, a 409 becomes
            // apiErrorForErrorBody(409, rawBody).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "updateVariant: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, rawBody))
            }

            // A 2xx reply with an empty body is a failure, not an empty success.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "updateVariant: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", code),
                )
            }

            try {
                // A non-null decode through the explicit serializer; a body of null fails here.
                val decoded = json.decodeFromString(UpdateProductVariantResponse.serializer(), rawBody)
                SeldaroLogger.d(logTag, "updateVariant: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Never swallow structured-concurrency cancellation.
                throw ce
            } catch (decodingError: Exception) {
                // The log entry carries the decoding exception, so the parse failure appears in
                // the log.
                SeldaroLogger.e(
                    logTag,
                    "updateVariant: 2xx body failed to decode: ${decodingError.message}",
                    decodingError,
                )
                // httpCode is the 2xx status, so callers can tell a decode problem from a non-2xx
                // error.
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodingError.message}",
                        code,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Cooperative cancellation must propagate, not be reported as an ApiError.
            throw ce
        } catch (responseException: ResponseException) {
            // Ktor raised on a 4xx/5xx. Read the body, then classify.
            return Result.failure(apiErrorForResponseException(responseException, logTag, "updateVariant"))
        } catch (timeout: HttpRequestTimeoutException) {
            // Caught before the IOException clause so that timeouts are reported as
            // ApiError.Timeout.
            SeldaroLogger.e(logTag, "updateVariant timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (io: IOException) {
            // I/O failures become network_error with the exception kept as cause.
            SeldaroLogger.e(logTag, "updateVariant I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // The final fallback maps every remaining exception to network_error.
            SeldaroLogger.e(logTag, "updateVariant failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }



    /**
     * Uses client.request instead of post, so the HTTP method comes only from the builder block;
     * the mapping afterwards matches the other Async methods.
     */
    override suspend fun deleteVariantAsync(request: DeleteProductVariantRequest): Result<DeleteProductVariantResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductVariantNetwork"
        val op = "deleteVariant"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
            // request {} defaults to GET in Ktor, so the method = HttpMethod.Post assignment
            // inside the block is what makes this a POST.
            val response = client.request {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val status = response.status.value
            // The capped read runs before the status check, and a failure returns immediately
            // through the inline lambda.
            val body = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            // A non-2xx reply is mapped from status and body; for example, a 404 becomes
            // apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // An empty success body yields empty_response with the actual status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }
            // The value of this try becomes the value of the outer try, and so the returned
            // Result.
            try {
                // A strict decode with the non-null serializer; malformed or null bodies become
                // decode_error.
                val typedResponse = json.decodeFromString(DeleteProductVariantResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(typedResponse)
            } catch (e: CancellationException) {
                // Rethrown so that the Exception clause never absorbs coroutine cancellation.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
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
            // Status exceptions raised by the client are classified by
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Ordered before the IOException clause to keep timeouts distinct.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Any other exception, including one from the endpoint lookup, is reported as
            // network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }



    /**
     * Retrieves variant groups from the inventory REST endpoint and maps the
     * outcome, including failures, onto a [Result].
     */
    override suspend fun retrieveGroupsAsync(
        request: RetrieveVariantGroupRequest
    ): Result<RetrieveVariantGroupResponse> {
        // Minted before the try; only the work inside the try is mapped into a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        // This local logTag shadows the companion logTag and holds TAG, which has the same text.
        val logTag = TAG
        val operationName = "retrieveGroups"
        return try {
            // The endpoint is computed in the argument, inside the try, so a configuration failure
            // ends in the Throwable clause.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor(INVENTORY_API, ENDPOINT_RETRIEVE_VARIANT_GROUP)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A bounded read before the status check; a read failure is returned as is.
            val body = readCappedResponseBody(response, logTag, operationName)
                .getOrElse { return Result.failure(it) }
            // Non-2xx replies are mapped from the status and the capped body text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operationName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // An empty body on success becomes empty_response rather than a decode attempt.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // A non-null reified decode, so a JSON null body fails and becomes decode_error.
                val decoded = json.decodeFromString<RetrieveVariantGroupResponse>(body)
                SeldaroLogger.d(logTag, "$operationName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Delegated mapping for exceptions the client raises on error statuses.
            Result.failure(apiErrorForResponseException(e, logTag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            // Handled before IOException so the Timeout type is preserved.
            SeldaroLogger.e(logTag, "$operationName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operationName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operationName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }



    // Posts a variant group and maps the response or any failure to a Result.
    override suspend fun createGroupAsync(request: CreateVariantGroupRequest): Result<CreateVariantGroupResponse> {
        // The tag and operation name are locals passed to every log call and to the shared
        // helpers.
        val tag = "ProductVariantNetwork"
        val op = "createGroup"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val path = "/api/inventory/variantGroup/"
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "CREATE_VARIANT_GROUP")
            val client = seldaroClient
            // The value bound here is the HttpResponse returned by post, which the status and body
            // reads below use.
            val statement = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = statement.status.value
            // A failure of the capped read is returned unchanged through the inline lambda's
            // return.
            val responseBody = readCappedResponseBody(statement, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                // The error is built from the status and the capped text before being wrapped in a
                // failure.
                val error = apiErrorForErrorBody(status, responseBody)
                return Result.failure(error)
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                val error = ApiError.Server(
                    "empty_response",
                    "Server returned empty response",
                    status
                )
                return Result.failure(error)
            }
            // Returns the decode outcome directly; the catch branches produce failures.
            return try {
                // A strict decode; a null or malformed body goes to decode_error with the 2xx
                // status.
                val decoded = json.decodeFromString(CreateVariantGroupResponse.serializer(), responseBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                val error = ApiError.Server(
                    "decode_error",
                    "Response could not be decoded: ${e.message}",
                    status
                )
                Result.failure(error)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Classification of client-raised status exceptions is delegated.
            val error = apiErrorForResponseException(e, tag, op)
            Result.failure(error)
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Caught ahead of the IOException clause so the timeout keeps its own type.
            val error = ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            Result.failure(error)
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            val error = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            )
            Result.failure(error)
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            val error = ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            )
            Result.failure(error)
        }
    }

    // Sends variant group updates to the server and maps every outcome to a Result.


    override suspend fun updateGroupAsync(
        request: UpdateVariantGroupRequest,
    ): Result<UpdateVariantGroupResponse> {
        // Fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // The tag and operation name feed every log line and the helpers' own logging.
        val tag = "ProductVariantNetwork"
        val op = "updateGroup"

        // Used as a statement, so every branch ends with an explicit return.
        try {
            val client = seldaroClient
            val urlEndpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/variantGroup/",
                "UPDATE_VARIANT_GROUP"
            )
            // post(urlEndpoint) takes the URL as an argument and sets POST.
            val response = client.post(urlEndpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Extension-call form of the capped read; a failure returns immediately.
            val body = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            // Non-2xx replies are mapped from the status and the capped body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // Only a success reply reaches this check; an empty one becomes empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }

            return try {
                // A strict decode through the explicit non-null serializer.
                val decoded = json.decodeFromString(UpdateVariantGroupResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the same mapping used by the other Async methods.
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Placed before IOException so timeouts stay ApiError.Timeout.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Production [IProductVariantNetwork] implementation: posts the delete
     * request to `/api/inventory/variantGroup/` and returns the decoded
     * [DeleteVariantGroupResponse].
     *
     * Uses [AppJson] for decoding and the shared core log bridge. The POST
     * emits an `Idempotency-Key` header and is not retried.
     */


    override suspend fun deleteGroupAsync(
        request: DeleteVariantGroupRequest,
    ): Result<DeleteVariantGroupResponse> = makePostRequest<DeleteVariantGroupRequest, DeleteVariantGroupResponse>(
        endpoint = "/api/inventory/variantGroup/",
        body = request,
        requestId = "DELETE_VARIANT_GROUP",
    )

    // MARK: - Private

    private suspend inline fun <reified Req : Any, reified Res : Any> makePostRequest(
        endpoint: String,
        body: Req,
        requestId: String,
    ): Result<Res> {
        // Both labels are fixed, so every call through this helper logs as deleteGroup and passes
        // that name to readCappedResponseBody and apiErrorForResponseException.
        val tag = "ProductVariantNetwork"
        val op = "deleteGroup"
        // A fresh key for each helper invocation, minted before the try.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // endpoint is the path and requestId the operation name given to
            // getRestApiEndPointFor; the resolved URL is computed inside the try.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(endpoint, requestId)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // Req is reified and the helper is inline, so setBody sees the concrete request
                // type at each call site.
                setBody(body)
            }
            val status = response.status.value
            // The capped body read reports its own failure, which is passed through unchanged.
            val raw = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // Non-2xx replies are mapped from the status and capped text, as in the other Async
            // methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // An empty 2xx reply becomes empty_response carrying that status.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The value of this try is the helper's Result on the normal path.
            try {
                // Res is reified, so the serializer for the caller's concrete type is used; for
                // deleteGroupAsync that is DeleteVariantGroupResponse.
                val decoded = json.decodeFromString<Res>(raw)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (cancel: CancellationException) {
                // Rethrown so the Exception clause below never captures cancellation.
                throw cancel
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: ResponseException) {
            // Status exceptions raised by the client are classified by the shared mapper.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Handled before the IOException clause so timeouts are reported as Timeout.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // The final fallback turns any other exception into network_error with the exception
            // as cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
