/*
 * Fetches storefront data (stores, store products, product detail, categories, search results and
 * featured content) with GET requests on the shared seldaroClient and decodes the bodies with the
 * shared AppJson instance. Each operation has a callback form and a suspend form. The callback
 * form passes a request lambda and a decode lambda to fetch, which runs them on this class's own
 * coroutine scope. The suspend form runs in the caller's coroutine and returns a Result whose
 * failures are ApiError values, a body-read error, or an envelope-unwrap error. List endpoints
 * take a StorefrontPage payload as it is; detail, category and featured endpoints check a
 * StorefrontEnvelope's status and payload first.
 */
package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.storefront.model.ProductListItem
import com.seldaro.core.feature.storefront.model.StoreListItem
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.storefront.model.CategoryItem
import com.seldaro.core.feature.storefront.model.FeaturedContent
import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.request.parameter
import kotlinx.serialization.decodeFromString
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.prepareGet

/**
 * Has no constructor parameters. Its collaborators (seldaroClient, SeldaroConfig, AppJson,
 * SeldaroLogger) are reached as globals, and shared() returns the instance Koin holds for this
 * type.
 */
class StorefrontNetwork constructor() : IStorefrontNetwork {

    /**
     * Both the callback decode lambdas and the suspend methods decode through this one Json
     * instance, so its configuration applies to every storefront response.
     */
    private val json: Json = AppJson.json
    /**
     * Used only by the callback forms. SupervisorJob keeps one failed launch from cancelling the
     * scope and the other in-flight fetches. Launches start on Dispatchers.Default, and the
     * element from SeldaroScope.loggingExceptionHandler(TAG) is part of every launch's context.
     * The suspend methods never touch this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    companion object {
        // Used for the scope's handler and by getCategoriesAsync. logTag below and the local tag
        // strings in the other methods hold the same text, so all storefront log lines share one
        // tag.
        private const val TAG = "StorefrontNetwork"

        // Resolves from Koin's global instance through KoinPlatform, so Koin must already be
        // started with a StorefrontNetwork definition. Whether repeated calls return the same
        // object depends on that definition.
        fun shared(): StorefrontNetwork = KoinPlatform.getKoin().get<StorefrontNetwork>()

        private const val logTag = "StorefrontNetwork"

    }

    /**
     * Joins the segments with "/" and hands them, with the fixed public storefront base path, to
     * SeldaroConfig to form the full endpoint. For example, url("stores", "42", "products") passes
     * "stores/42/products". Segments are inserted exactly as given.
     */
    private fun url(vararg segments: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/public/storefront/",
            segments.joinToString("/"),
        )

    // Sends the request on the network scope and hands the decoded body, or null on any failure,
    // to onResult.
    private fun <T : Any> fetch(
        method: String,
        onResult: (T?) -> Unit,
        decode: (String) -> T?,
        request: suspend () -> HttpResponse,
    ) {
        // Returns as soon as the coroutine is launched. storefrontFetch receives the request, the
        // decode lambda and the callback inside that coroutine, so a caller cannot assume onResult
        // has run when fetch returns.
        scope.launch { storefrontFetch(request, method, onResult, decode) }
    }

    override fun listStores(onResult: (List<StoreListItem>?) -> Unit) {
        // Decodes a StorefrontPage of StoreListItem and returns its payload with no status check,
        // unlike the envelope-based calls. A decode exception is not caught in the lambda and goes
        // on to storefrontFetch.
        fetch(
            method = "listStores",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontPage.serializer(StoreListItem.serializer()), body)
                    .payload
            },
        ) {
            seldaroClient.get(url("stores"))
        }
    }

    override fun getStoreDetail(storeId: String, onResult: (StoreListItem?) -> Unit) {
        // When the decoded envelope has status ERROR or no payload, successPayloadOrNull logs it
        // and the lambda returns null instead of throwing.
        fetch(
            method = "getStoreDetail",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontEnvelope.serializer(StoreListItem.serializer()), body)
                    .successPayloadOrNull("getStoreDetail")
            },
        ) {
            // storeId becomes the second path segment, giving stores/<storeId>.
            seldaroClient.get(url("stores", storeId))
        }
    }

    override fun getStoreProducts(storeId: String, onResult: (List<ProductListItem>?) -> Unit) {
        // Products arrive as StorefrontProductWire and each is converted with toModel in page
        // order. An empty payload yields an empty list, not null.
        fetch(
            method = "getStoreProducts",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontPage.serializer(StorefrontProductWire.serializer()), body)
                    .payload.map(StorefrontProductWire::toModel)
            },
        ) {
            seldaroClient.get(url("stores", storeId, "products"))
        }
    }

    override fun getProductDetail(productId: String, onResult: (ProductListItem?) -> Unit) {
        // Because of the ?. chain, toModel runs only when the envelope passed
        // successPayloadOrNull.
        fetch(
            method = "getProductDetail",
            onResult = onResult,
            decode = { body ->
                json.decodeFromString(StorefrontEnvelope.serializer(StorefrontProductWire.serializer()), body)
                    .successPayloadOrNull("getProductDetail")?.toModel()
            },
        ) {
            seldaroClient.get(url("products", productId))
        }
    }

    public override fun getCategories(businessId: String?, onResult: (List<CategoryItem>?) -> Unit) {
        // Categories decode straight into CategoryItem and, unlike products, need no wire-to-model
        // conversion.
        fetch(
            "getCategories",
            onResult,
            { body ->
                json.decodeFromString<StorefrontEnvelope<List<CategoryItem>>>(body)
                    .successPayloadOrNull("getCategories")
            },
        ) {
            seldaroClient.get(url("categories")) {
                // businessId may be null here. Ktor's parameter adds nothing for a null value, so
                // the request then goes to plain categories with no query string.
                parameter("businessId", businessId)
            }
        }
    }

    public override fun searchProducts(query: String, onResult: (List<ProductListItem>?) -> Unit) {
        fetch(
            "searchProducts",
            onResult,
            { body ->
                json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body)
                    .payload.map(StorefrontProductWire::toModel)
            },
        ) {
            // The query text is sent as the q parameter, and Ktor encodes it into the query
            // string.
            seldaroClient.get(url("search")) {
                parameter("q", query)
            }
        }
    }

    public override fun getFeatured(onResult: (FeaturedContent?) -> Unit) {
        // Featured content is decoded as StorefrontFeaturedWire inside an envelope and converted
        // with toModel only after the status and payload check succeeds.
        fetch(
            "getFeatured",
            onResult,
            { body ->
                json.decodeFromString<StorefrontEnvelope<StorefrontFeaturedWire>>(body)
                    .successPayloadOrNull("getFeatured")?.toModel()
            },
        ) { seldaroClient.get(url("featured")) }
    }

    /**
     * Returns the payload unless the envelope has status ERROR or carries no payload;
     * those cases are logged and give null.
     */
    private fun <T> StorefrontEnvelope<T>.successPayloadOrNull(method: String): T? =
        if (status != "ERROR" && payload != null) {
            payload
        } else {
            // The log shows the envelope message, or "no payload" when message is null. For
            // example, status ERROR with message "closed" in getStoreDetail logs "getStoreDetail:
            // server error (closed)".
            SeldaroLogger.e("StorefrontNetwork", "$method: server error (${message ?: "no payload"})")
            null
        }

    /**
     * Suspend counterpart of listStores. It checks, in order, the body read, the HTTP status, a
     * blank body and then decoding, and returns the page payload without any envelope status
     * check.
     */
    suspend fun listStoresAsync(): Result<List<StoreListItem>> {
        val tag = "StorefrontNetwork"
        val operation = "listStores"
        return try {
            val endpoint = url("stores")
            val response = seldaroClient.get { url(endpoint) }
            val statusCode = response.status.value

            // The body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { error ->
                return@listStoresAsync Result.failure(error)
            }

            // The status is checked only after the body has been read, so apiErrorForErrorBody
            // gets both the status code and the error body text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                // A 2xx response whose body is empty or whitespace only (for example a 204) fails
                // as empty_response with its status code instead of reaching the decoder.
                SeldaroLogger.e(tag, "$operation: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            } else {
                // Decode errors are caught here, inside the outer try, so a malformed 2xx body
                // becomes decode_error with its status code rather than falling through to the
                // outer network_error branch.
                try {
                    val page = json.decodeFromString<StorefrontPage<StoreListItem>>(body)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(page.payload)
                } catch (ce: CancellationException) {
                    // Rethrown so that cancelling the caller's coroutine does not become a failed
                    // Result. This catch must stay ahead of the Exception catch, which would
                    // otherwise take it.
                    throw ce
                } catch (decodeErr: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${decodeErr.message}",
                            httpCode = statusCode,
                        )
                    )
                }
            }
        } catch (ce: CancellationException) {
            // The same rethrow at the outer level. It comes first because the first matching catch
            // wins and the Throwable branch below would catch cancellation too.
            throw ce
        } catch (re: ResponseException) {
            // apiErrorForResponseException maps a ResponseException using the tag and operation;
            // this branch writes no log line of its own.
            Result.failure(apiErrorForResponseException(
                re,
                tag,
                operation
            ))
        } catch (to: HttpRequestTimeoutException) {
            // Placed ahead of the IOException and Throwable branches, so a request timeout is
            // reported as ApiError.Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${to.message}", to)
            Result.failure(
                ApiError.Timeout(
                    message = to.message ?: "Request timed out",
                    cause = to,
                )
            )
        } catch (io: IOException) {
            // Connection and read failures of type IOException become ApiError.Network with code
            // network_error, and a fixed text replaces a null exception message.
            SeldaroLogger.e(tag, "$operation I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            // This catch-all means the method never throws except for cancellation. Any other
            // Throwable, including Errors, is logged and returned as network_error.
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * StorefrontNetwork.
     *
     * - Backed by [seldaroClient] (the shared Ktor client) + [AppJson]; the backend
     *   [StorefrontEnvelope] is unwrapped here.
     */

    /** GET stores/{storeId} — single store detail. */
    override suspend fun getStoreDetailAsync(storeId: String): Result<StoreListItem> {
        val tag = logTag
        val operation = "getStoreDetail"
        // This try covers only the read, HTTP-status, blank-body and decode failures; the
        // envelope's own status is checked afterwards by mapCatching.
        val envelope: Result<StorefrontEnvelope<StoreListItem>> = try {
            val response = seldaroClient.get(url("stores", storeId))
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                // A failed body read becomes the envelope result unchanged, so the HTTP status is
                // never examined in that case.
                Result.failure(readError)
            } else {
                // getOrThrow cannot throw here, because the failure case was already taken above.
                val body = bodyResult.getOrThrow()
                // Branch order matters: the status comes first, so a non-2xx response with a blank
                // body gets the helper's HTTP error rather than empty_response.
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
                        val decoded = json.decodeFromString<StorefrontEnvelope<StoreListItem>>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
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
        // A decoded envelope still has to carry a successful payload.
        return envelope.mapCatching { it.requireSuccessPayload() }
    }

    override suspend fun getStoreProductsAsync(storeId: String): Result<List<ProductListItem>> {
        val tag = "StorefrontNetwork"
        val operation = "getStoreProducts"
        val page: Result<StorefrontPage<StorefrontProductWire>> = try {
            // For storeId "42" this requests stores/42/products.
            val response = seldaroClient.get(url("stores", storeId, "products"))
            val status = response.status.value
            // The body is read with a size cap; a failed read is passed on as the result.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status),
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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

        // map, not mapCatching, converts each wire item with toModel in page order. A failed page
        // result passes through untouched, and there is no envelope status to check.
        return page.map { it.payload.map { wire -> wire.toModel() } }
    }

    /**
     * Fetches one product by id, decodes the storefront envelope and maps
     * transport, HTTP and decode failures to [ApiError] results.
     */
    override suspend fun getProductDetailAsync(productId: String): Result<ProductListItem> {
        val tag = "StorefrontNetwork"
        val operation = "getProductDetail"
        return try {
            val client = seldaroClient
            val response: HttpResponse = client.get(url("products", productId))
            val status = response.status.value
            // The return inside getOrElse leaves the whole method at once with the read error,
            // skipping the status and blank-body checks.
            val textBody = readCappedResponseBody(response, tag, operation).getOrElse { err ->
                return Result.failure(err)
            }
            // Early returns inside this try leave the method directly; the outer catch branches
            // only ever see thrown exceptions.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, textBody))
            }

            if (textBody.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            // Decoded in its own try so a bad 2xx body returns decode_error with the status. On
            // the JVM, kotlinx.coroutines.CancellationException is the same type as the
            // java.util.concurrent one caught elsewhere.
            val envelope: StorefrontEnvelope<StorefrontProductWire> = try {
                json.decodeFromString(StorefrontEnvelope.serializer(StorefrontProductWire.serializer()), textBody)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            // runCatching turns the IllegalStateException from requireSuccessPayload (an ERROR
            // status or a null payload), and any exception from toModel, into a failure. Success
            // has already been logged for any envelope that decoded.
            runCatching { envelope.requireSuccessPayload().toModel() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * Shared storefront REST client built on the core Ktor + kotlinx.serialization stack.
     * Static [shared] accessor resolves the instance from the Koin root scope.
     *
     * General flow for each method:
     *   1. Build the URL from a relative path (e.g. "categories") via [url].
     *   2. Send a GET via the default [seldaroClient].
     *   3. Buffer the body under [readCappedResponseBody], then check the HTTP status before decoding —
     *      non-2xx responses map to a typed [ApiError] via the core `apiErrorForErrorBody` helper.
     *   4. Decode [StorefrontEnvelope] data with [AppJson], surfacing decode failures on 2xx bodies as
     *      [ApiError.Server] (decode_error).
     *   5. On transport-layer errors return core [ApiError] values as failures.
     *
     * Public suspend functions return [Result] so call sites (ViewModels) can `.onSuccess` / `.onFailure`
     * without try/catch. `CancellationException` is always rethrown.
     */

    /** Core shared JSON instance — do not construct a second `Json`. */

    suspend fun getCategoriesAsync(businessId: String): Result<List<CategoryItem>> {
        val operation = "getCategories"
        // request is simply the shared Json instance under another name, and it does the decoding
        // below.
        val request = json
        val envelope: Result<StorefrontEnvelope<List<CategoryItem>>> = try {
            // Built with prepareGet and run with execute(). businessId is non-null in this form,
            // so the businessId query parameter is always sent.
            val response = seldaroClient.prepareGet(url("categories")) {
                parameter("businessId", businessId)
            }.execute()
            val status = response.status.value
            // Uses the receiver form of readCappedResponseBody with TAG. The fold keeps the same
            // order of read, status, blank-body and decode checks as the other methods.
            response.readCappedResponseBody(TAG, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = status,
                            )
                        )
                    } else {
                        try {
                            val decoded = request.decodeFromString<StorefrontEnvelope<List<CategoryItem>>>(body)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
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
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
        // mapCatching turns the envelope check into a failure. For example, status "ERROR" with
        // message "x" yields an IllegalStateException("x"); with a null message it yields
        // "storefront request failed".
        return envelope.mapCatching { it.requireSuccessPayload() }
    }

    // Searches products via GET search?q=<query> and maps the page payload to product models.
    suspend fun searchProductsAsync(query: String): Result<List<ProductListItem>> {
        val tag = "StorefrontNetwork"; val op = "searchProducts"
        val pageResult: Result<StorefrontPage<StorefrontProductWire>> = try {
            // The query text goes into the q parameter of the search endpoint.
            val response = seldaroClient.get(url("search")) { parameter("q", query) }
            val status = response.status.value
            readCappedResponseBody(response, tag, op).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val page = json.decodeFromString<StorefrontPage<StorefrontProductWire>>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(page)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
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
        // The page payload is converted item by item with toModel; no envelope status applies to
        // search results.
        return pageResult.map { page ->
            page.payload.map { it.toModel() }
        }
    }

    suspend fun getFeaturedAsync(): Result<FeaturedContent> {
        val tag = "StorefrontNetwork"
        val fn = "getFeatured"
        // Every catch branch below either returns or throws, so envelope can only hold a
        // successfully decoded StorefrontEnvelope when control reaches the final line.
        val envelope = try {
            val response = seldaroClient.get(url("featured"))
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, fn)
            // A failed body read returns straight from the method, before the status is examined.
            val body = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$fn: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$fn: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = code))
            }
            try {
                json.decodeFromString<StorefrontEnvelope<StorefrontFeaturedWire>>(body).also {
                    SeldaroLogger.d(tag, "$fn: success")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Uses the receiver form of apiErrorForResponseException with the same tag and
            // operation name.
            return Result.failure(e.apiErrorForResponseException(tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
        // The status and payload check and the toModel conversion both run inside runCatching, so
        // either can fail the Result but neither throws out of the method.
        return runCatching { envelope.requireSuccessPayload().toModel() }
    }

    // Unwraps the envelope payload, failing on an ERROR status or a missing payload.
    private fun <T> StorefrontEnvelope<T>.requireSuccessPayload(): T {
        // ERROR is tested first, so an ERROR envelope fails even when it carries a payload.
        // error() throws IllegalStateException with the server message or a fixed fallback.
        if (status == "ERROR") error(message ?: "storefront request failed")
        // A status other than "ERROR" with a null payload also fails. Any other status string
        // passes as long as a payload is present.
        return payload ?: error(message ?: "storefront response has no payload")
    }
}
