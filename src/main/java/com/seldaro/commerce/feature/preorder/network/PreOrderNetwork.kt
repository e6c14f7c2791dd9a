/*
 * Wraps the pre-order and backorder-config REST endpoints under /api/v1/preorders, and sends each
 * one as a JSON POST through seldaroClient with a freshly generated Idempotency-Key header. Two
 * styles sit side by side: callback methods report a decoded response or null through onResult,
 * while the *Async methods return a Result whose failure carries an ApiError for status,
 * empty-body, decode, timeout or network problems. The callback methods check for a blank body
 * before the HTTP status and accept a literal JSON null. The Async methods read the body through
 * readCappedResponseBody, check the status first and require a non-null object. Every method
 * rethrows CancellationException, and callers obtain the instance from Koin through shared().
 */
package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
import com.seldaro.core.feature.preorder.network.UpdatePreOrderRequest
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import io.ktor.client.request.preparePost
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.preorder.network.BackorderConfigListResponse
import com.seldaro.core.feature.preorder.network.DeleteBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.ListBackorderConfigsRequest
import com.seldaro.core.feature.preorder.network.PreOrderOperationResponse
import io.ktor.client.request.request
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import io.ktor.client.HttpClient

/**
 * Declares no fields of its own. Each call builds its URL, key and request locally, so concurrent
 * calls share only seldaroClient, decoder and SeldaroConfig. The callback methods and the Async
 * methods for the same endpoint are independent: neither calls the other, so a change to one
 * style's error handling does not carry over.
 */
internal class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        /**
         * Only createPreOrder, retrievePreOrder, listPreOrders and updatePreOrder log with this
         * constant. The other methods pass the same text as a literal, so changing the value here
         * moves only those four.
         */
        private const val TAG = "PreOrderNetwork"

        /**
         * Resolves the instance from the global Koin container rather than constructing one.
         * Whether repeated calls get the same object depends on how the Koin module declares
         * PreOrderNetwork, and Koin's get throws if no definition is registered.
         */
        fun shared(): PreOrderNetwork {
            // Touch SeldaroKoin so its object is initialized before the lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().get<PreOrderNetwork>()
        }
    }

    /**
     * Delivers exactly one onResult call per normal run. For example, a 200 whose body is the text
     * null yields onResult(null). A 400 with a JSON error body logs "HTTP 400" and yields null. A
     * 400 with an empty body logs the blank-body message instead, because that check comes first.
     * Only a thrown CancellationException, or an exception raised inside a successful onResult,
     * leaves without a null callback.
     */
    override suspend fun createPreOrder(
        request: CreatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val path = "/create"
        // Built outside the try, so an exception from getRestApiEndPointFor reaches the caller
        // directly and onResult is never invoked.
        val url  = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", path)
        // Stays false until decoding has succeeded. The catch block reads it to tell a failure in
        // the network or decode steps, which should become onResult(null), from a failure thrown
        // by the caller's own onResult, which is rethrown so the callback is not run a second
        // time.
        var resultDelivered = false
        try {
            // Generated per invocation, so calling the method again to retry sends a different key
            // from the first attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read into a String with no size limit here, unlike the Async
            // methods, which go through readCappedResponseBody.
            val body = response.bodyAsText()
            // Whitespace-only text also counts as blank. Because this runs before the status test,
            // an error response with an empty body is logged as blank rather than by its status
            // code.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "createPreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "createPreOrder: response received, ${body.length} bytes")
            // isSuccess accepts only codes 200 through 299. Redirect and error codes end here with
            // a null result even when their body is well-formed JSON.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer makes a body of null decode to null instead of failing.
            // Malformed JSON throws, and the catch below then turns it into onResult(null).
            val decoded = decoder.decodeFromString(PreOrderResponse.serializer().nullable, body)
            // Set after the decode but before the callback. If onResult throws, the catch sees
            // true and rethrows.
            resultDelivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine ends without a callback. Any other
            // throwable reaching here came from the request, the body read or the decode, so the
            // caller receives null.
            if (e is CancellationException || resultDelivered) throw e
            SeldaroLogger.e(TAG, "createPreOrder failed", e)
            onResult(null)
        }
    }

    /**
     * Same flow as createPreOrder but against the /retrieve path. This read operation also sends a
     * POST with an idempotency key, and its outcomes map to onResult in the same way.
     */
    override suspend fun retrievePreOrder(
        request: RetrievePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val path = "/retrieve"
        val url  = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", path)
        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "retrievePreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrievePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // also runs on the decoded value before onResult receives it, so the flag is true
            // exactly when decoding has finished. If decodeFromString throws, the flag stays false
            // and the catch reports null.
            onResult(decoder.decodeFromString(PreOrderResponse.serializer().nullable, body).also { resultDelivered = true })
        } catch (e: Throwable) {
            if (e is CancellationException || resultDelivered) throw e
            SeldaroLogger.e(TAG, "retrievePreOrder failed", e)
            onResult(null)
        }
    }

    /**
     * Suspending REST calls that list and update pre-orders.
     */

    override suspend fun listPreOrders(
        request: ListPreOrdersRequest,
        onResult: (PreOrderListResponse?) -> Unit,
    ) {
        // Uses the file-level PRE_ORDER_PUBLIC_PREFIX rather than a literal. Changing that
        // constant affects this method and updatePreOrder but none of the others.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(PRE_ORDER_PUBLIC_PREFIX, "/list")
        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // The post(url) overload sets the target from its first argument. The builder only
            // adds the content type, the key header and the serialized request.
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody: String = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "listPreOrders: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "listPreOrders: response received, ${rawBody.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listPreOrders: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoded with the nullable serializer, so a literal null body gives a null list
            // response rather than an error.
            val result: PreOrderListResponse? =
                decoder.decodeFromString(PreOrderListResponse.serializer().nullable, rawBody)
            resultDelivered = true
            onResult(result)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            // Rethrows only failures that came from the caller's onResult after a successful
            // decode. Earlier failures fall through to a single null callback.
            if (resultDelivered) throw e
            SeldaroLogger.e(TAG, "listPreOrders failed", e)
            onResult(null)
        }
    }

    /**
     * Posts to /update under PRE_ORDER_PUBLIC_PREFIX. It returns a single PreOrderResponse, and
     * its blank-body, status, decode and callback-failure handling match listPreOrders.
     */
    override suspend fun updatePreOrder(
        request: UpdatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        // Shares the prefix constant with listPreOrders, so the two move together if the constant
        // changes.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(PRE_ORDER_PUBLIC_PREFIX, "/update")
        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody: String = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "updatePreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "updatePreOrder: response received, ${rawBody.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "updatePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result: PreOrderResponse? =
                decoder.decodeFromString(PreOrderResponse.serializer().nullable, rawBody)
            resultDelivered = true
            onResult(result)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            if (resultDelivered) throw e
            SeldaroLogger.e(TAG, "updatePreOrder failed", e)
            onResult(null)
        }
    }


    /**
     * Posts to /update-status under the literal prefix. It logs with the hard-coded tag string
     * instead of TAG but otherwise handles outcomes like the other callback methods.
     */
    override suspend fun updatePreOrderStatus(
        request: UpdatePreOrderStatusRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/update-status")
        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "updatePreOrderStatus: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The reified decodeFromString with the nullable type PreOrderResponse? behaves like
            // passing the nullable serializer explicitly, so a body of null becomes a null result.
            onResult(decoder.decodeFromString<PreOrderResponse?>(body).also { resultDelivered = true })
        } catch (t: Throwable) {
            // Cancellation is passed on; any other failure is reported as a null response.
            if (t is CancellationException || resultDelivered) throw t
            SeldaroLogger.e("PreOrderNetwork", "updatePreOrderStatus failed", t)
            onResult(null)
        }
    }

    /**
     * Posts to /cancel and reports a PreOrderResponse or null. Its control flow matches
     * updatePreOrderStatus step for step, including the literal tag and the reified nullable
     * decode.
     */
    override suspend fun cancelPreOrder(
        request: CancelPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/cancel")
        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "cancelPreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "cancelPreOrder: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "cancelPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The flag is set only after decoding succeeds. An exception thrown by onResult is
            // therefore rethrown rather than answered with a second, null callback.
            onResult(decoder.decodeFromString<PreOrderResponse?>(body).also { resultDelivered = true })
        } catch (t: Throwable) {
            // Cancellation is passed on; any other failure is reported as a null response.
            if (t is CancellationException || resultDelivered) throw t
            SeldaroLogger.e("PreOrderNetwork", "cancelPreOrder failed", t)
            onResult(null)
        }
    }

    /**
     * Ktor REST client for preorder and backorder operations.
     *
     * POST requests carry a fresh idempotency key header.
     * On cancellation, [CancellationException] is re-thrown so structured concurrency
     * is respected. On any other failure, [onResult] is called with null.
     *
     * Endpoints:
     *   POST /api/v1/preorders/fulfill        — fulfill preorder
     *   POST /api/v1/preorders/config/create  — create backorder config
     */

    // ---- Preorder endpoints ----

    override suspend fun fulfillPreOrder(
        request: FulfillPreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        // Unlike most methods above, the URL lookup sits inside the try. A failure from
        // getRestApiEndPointFor is logged and reported as onResult(null) instead of propagating.
        var resultDelivered = false
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/fulfill",
            )

            // A new key per call, the same as the other endpoints.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read in full before either check, so the length logged below counts the characters
            // of the whole response text.
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "fulfillPreOrder: blank response body from $url")
                onResult(null)
                return
            }

            SeldaroLogger.d("PreOrderNetwork", "fulfillPreOrder: response received, ${responseText.length} bytes")

            // Reached only with a non-blank body. An empty error response has already returned
            // through the blank-body branch above.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "fulfillPreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body reach onResult as null;
            // malformed JSON throws into the catch below, which also yields null. If onResult
            // itself throws, that catch rethrows instead of calling it a second time.
            onResult(
                decoder.decodeFromString(
                    PreOrderResponse.serializer().nullable,
                    responseText,
                ).also { resultDelivered = true },
            )
        } catch (e: CancellationException) {
            // Listed before the general Throwable clause so cancellation is never caught by it and
            // never produces a callback.
            throw e
        } catch (e: Throwable) {
            if (resultDelivered) throw e
            SeldaroLogger.e("PreOrderNetwork", "fulfillPreOrder failed", e)
            onResult(null)
        }
    }

    /**
     * Sends the backorder configuration to /config/create and reports a BackorderConfigResponse or
     * null. The URL lookup sits inside the try, so a configuration failure also becomes a null
     * callback.
     */
    override suspend fun createBackorderConfig(
        request: CreateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit,
    ) {
        var resultDelivered = false
        try {
            // Built inside the try, the same as fulfillPreOrder. The later backorder-config
            // methods build it before the try.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/config/create",
            )

            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The unlimited full-text read shared by all callback methods. The blank and status
            // checks below both work on this string.
            val responseText = response.bodyAsText()

            if (responseText.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: blank response body from $url")
                onResult(null)
                return
            }

            SeldaroLogger.d("PreOrderNetwork", "createBackorderConfig: response received, ${responseText.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoded with the nullable BackorderConfigResponse serializer, so a literal null body
            // reaches onResult as null. Malformed JSON falls into the catch and also yields null.
            onResult(
                decoder.decodeFromString(
                    BackorderConfigResponse.serializer().nullable,
                    responseText,
                ).also { resultDelivered = true },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Prevents a double callback when onResult itself throws after a successful decode.
            if (resultDelivered) throw e
            SeldaroLogger.e("PreOrderNetwork", "createBackorderConfig failed", e)
            onResult(null)
        }
    }


    /**
     * Fetches one backorder configuration from /config/retrieve. The endpoint is resolved before
     * the try, so a lookup failure propagates to the caller with no callback.
     */
    override suspend fun retrieveBackorderConfig(
        request: RetrieveBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/retrieve")

        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // preparePost builds an HttpStatement, and execute() runs it and returns the response.
            // The body is then read with bodyAsText exactly as in the methods that call post
            // directly.
            val response = seldaroClient.preparePost(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "retrieveBackorderConfig: blank response body from $endPoint")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "retrieveBackorderConfig: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "retrieveBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Nullable reified decode: a body of null gives onResult(null), and the flag is set
            // only when decoding returns.
            onResult(decoder.decodeFromString<BackorderConfigResponse?>(body).also { resultDelivered = true })
        } catch (e: Throwable) {
            // Rethrows cancellation and callback failures. Every other throwable, including a bad
            // status body that fails to decode, ends in one null callback.
            if (e is CancellationException || resultDelivered) throw e
            SeldaroLogger.e("PreOrderNetwork", "retrieveBackorderConfig failed", e)
            onResult(null)
        }
    }

    /**
     * Sends the change to /config/update and reports the resulting BackorderConfigResponse or
     * null. It uses the same preparePost and execute sequence and the same outcome handling as
     * retrieveBackorderConfig.
     */
    override suspend fun updateBackorderConfig(
        request: UpdateBackorderConfigRequest,
        onResult: (BackorderConfigResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/update")

        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // The request is executed only when execute() is called. The builder block here just
            // fills in the content type, the key header and the body.
            val response = seldaroClient.preparePost(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val body = response.bodyAsText()

            if (body.isBlank()) {
                SeldaroLogger.e("PreOrderNetwork", "updateBackorderConfig: blank response body from $endPoint")
                onResult(null)
                return
            }
            SeldaroLogger.d("PreOrderNetwork", "updateBackorderConfig: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PreOrderNetwork", "updateBackorderConfig: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body of null decodes to null. Any decode exception leaves the flag false, so the
            // catch reports null once.
            onResult(decoder.decodeFromString<BackorderConfigResponse?>(body).also { resultDelivered = true })
        } catch (e: Throwable) {
            if (e is CancellationException || resultDelivered) throw e
            SeldaroLogger.e("PreOrderNetwork", "updateBackorderConfig failed", e)
            onResult(null)
        }
    }


        /**
         * Lists backorder configurations from /config/list. It uses the generic request call with
         * the method set to POST inside the builder, and its outcomes match the other callback
         * methods.
         */
        override suspend fun listBackorderConfigs(
            request: ListBackorderConfigsRequest,
            onResult: (BackorderConfigListResponse?) -> Unit
        ) {
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/list")
                var resultDelivered = false
                try {
                    val idempotencyKey = IdempotencyKey.fresh()

                    // A local alias for seldaroClient. It does not create or configure a separate
                    // client.
                    val httpClient = seldaroClient

                    // request(endPoint) needs the method set explicitly in the builder, because
                    // without it the method would not be POST.
                    val httpResponse: HttpResponse = httpClient.request(endPoint) {
                        method = HttpMethod.Post
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(request)
                    }

                    val responseText = httpResponse.bodyAsText()
                    if (responseText.isBlank()) {
                        SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: blank response body from $endPoint")
                        onResult(null)
                        return
                    }

                    SeldaroLogger.d("PreOrderNetwork", "listBackorderConfigs: response received, ${responseText.length} bytes")

                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    // Decoded into a local value first, then the flag is set, then onResult runs.
                    // This keeps a failure inside onResult distinguishable from a decode failure.
                    val responseObject = decoder.decodeFromString<BackorderConfigListResponse?>(responseText)
                    resultDelivered = true
                    onResult(responseObject)
                } catch (thrown: Throwable) {
                    // Cancellation and failures raised by onResult propagate. Anything earlier is
                    // logged and reported as a null list response.
                    if (thrown is CancellationException || resultDelivered) throw thrown
                    SeldaroLogger.e("PreOrderNetwork", "listBackorderConfigs failed", thrown)
                    onResult(null)
                }
        }

        /**
         * Deletes a backorder configuration through /config/delete. The result type is
         * PreOrderOperationResponse rather than a configuration object; otherwise the flow matches
         * listBackorderConfigs.
         */
        override suspend fun deleteBackorderConfig(
            request: DeleteBackorderConfigRequest,
            onResult: (PreOrderOperationResponse?) -> Unit
        ) {
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/config/delete")
                var resultDelivered = false
                try {
                    val idempotencyKey = IdempotencyKey.fresh()

                    val httpClient = seldaroClient

                    // Sent as a POST with a JSON body, like every other endpoint in this class.
                    val httpResponse: HttpResponse = httpClient.request(endPoint) {
                        method = HttpMethod.Post
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(request)
                    }

                    val responseText = httpResponse.bodyAsText()
                    if (responseText.isBlank()) {
                        SeldaroLogger.e("PreOrderNetwork", "deleteBackorderConfig: blank response body from $endPoint")
                        onResult(null)
                        return
                    }

                    SeldaroLogger.d("PreOrderNetwork", "deleteBackorderConfig: response received, ${responseText.length} bytes")

                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e("PreOrderNetwork", "deleteBackorderConfig: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    // The nullable reified decode means a literal null body becomes a null
                    // operation response instead of a decode failure.
                    val responseObject = decoder.decodeFromString<PreOrderOperationResponse?>(responseText)
                    resultDelivered = true
                    onResult(responseObject)
                } catch (thrown: Throwable) {
                    if (thrown is CancellationException || resultDelivered) throw thrown
                    SeldaroLogger.e("PreOrderNetwork", "deleteBackorderConfig failed", thrown)
                    onResult(null)
                }
        }

    /**
     * Sends the pre-order creation request, reads and decodes the response,
     * and maps every failure to an ApiError inside a Result.
     */
    override suspend fun createPreOrderAsync(request: CreatePreOrderRequest): Result<PreOrderResponse> {
        // Created before the try, so an exception from IdempotencyKey.fresh propagates to the
        // caller instead of being turned into a Result failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "PreOrderNetwork"
        val operation = "createPreOrder"

        try {
            val client = seldaroClient

            // Resolved inside the try, so a failure here is caught by the final Throwable clause
            // and returned as a network_error.
            val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/create")
            val httpResponse = client.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body is read. It is then used as the status value in each
            // ApiError built below.
            val status = httpResponse.status.value
            // getOrElse runs inline, so the lambda's return exits createPreOrderAsync itself. It
            // passes the read failure straight back, unwrapped and outside all of the catch
            // clauses.
            val responseBody = readCappedResponseBody(httpResponse, logTag, operation).getOrElse { return Result.failure(it) }

            // The status is checked before blankness here, the reverse of the callback methods.
            // For example, a 404 with an empty body goes to apiErrorForErrorBody(404, "") rather
            // than the empty_response branch.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            // Reached only for a 2xx response. A 204 or a whitespace-only 200 body becomes
            // ApiError.Server with code empty_response and the actual status.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            return try {
                // The non-nullable decode means a 200 whose body is the text null fails here and
                // is returned as decode_error rather than succeeding with null.
                val decoded = json.decodeFromString<PreOrderResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // Only Exception is caught here. A thrown Error escapes to the outer Throwable
                // clause and is reported as network_error instead.
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${ex.message}", ex)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${ex.message}", status))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            return Result.failure(apiErrorForResponseException(error, logTag, operation))
        } catch (error: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${error.message}", error)
            return Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${error.message}", error)
            return Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${error.message}", error)
            return Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

    /**
     * The Result-returning counterpart of retrievePreOrder, with the same ordering as
     * createPreOrderAsync: read the body, check the status, check for blank, then decode a
     * non-null response.
     */
    override suspend fun retrievePreOrderAsync(
        request: RetrievePreOrderRequest,
    ): Result<PreOrderResponse> {
        val fnName = "retrievePreOrder"
        val logTag = "PreOrderNetwork"
        // Made outside the try, so a failure here escapes as an exception rather than a Result.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/retrieve"
            )
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read before the body so every failure branch below can report the real status code.
            val statusCode = response.status.value
            // The body is read with a size cap; a read failure is returned as-is.
            val body = readCappedResponseBody(response, logTag, fnName)
                .getOrElse { return Result.failure(it) }

            // Any status outside 200 through 299 is converted by apiErrorForErrorBody from the
            // status and whatever body text was read, even an empty one.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$fnName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$fnName: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            // This inner try is the last expression of the outer try, so its Result becomes the
            // method's return value.
            try {
                // The non-nullable serializer rejects a body of null, which yields decode_error
                // rather than a null success.
                val decoded = decoder.decodeFromString(PreOrderResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$fnName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$fnName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client throws ResponseException itself. The explicit status
            // check above never throws it.
            Result.failure(apiErrorForResponseException(e, logTag, fnName))
        } catch (e: HttpRequestTimeoutException) {
            // The message falls back to "Request timed out" when the exception carries none.
            SeldaroLogger.e(logTag, "$fnName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$fnName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Catches any other failure, including an Error escaping the inner Exception-only
            // clause, and returns it as network_error.
            SeldaroLogger.e(logTag, "$fnName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }


    /**
     * Accepts a null request and sends it through setBody as given. The response handling matches
     * the other Async methods: status check first, then the blank check, then a non-null decode of
     * PreOrderListResponse.
     */
    override suspend fun listPreOrdersAsync(request: ListPreOrdersRequest?): Result<PreOrderListResponse> {
        val tag = "PreOrderNetwork"
        val method = "listPreOrders"
        // A fresh idempotency key for this request.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val apiEndPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/v1/preorders",
                "/list",
            )

            val response = client.post(apiEndPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // A null request is sent as an empty body.
                setBody(request)
            }

            // Kept as an Int for the error constructors below, while the full status object is
            // used for the isSuccess test.
            val status = response.status.value
            // On a read failure the lambda returns from listPreOrdersAsync immediately, passing
            // the failure through unchanged.
            val raw = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }

            // With an empty error body, raw is empty here, and apiErrorForErrorBody still receives
            // it together with the status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }

            // Covers a 2xx response with no content, which would otherwise fail later in the
            // decoder with a less specific error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            try {
                // A 2xx body that does not match the schema maps to a typed failure.
                val result = decoder.decodeFromString(PreOrderListResponse.serializer(), raw)
                // Logged only after decoding succeeds. A decode failure logs its own message
                // instead.
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cooperative cancellation must propagate, not be reported as failure.
            throw e
        } catch (e: ResponseException) {
            // Covers an error status raised as an exception by the client rather than seen by the
            // isSuccess check.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // The final fallback keeps the method from throwing anything except
            // CancellationException, or an exception from IdempotencyKey.fresh, which runs before
            // the try.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    // ------------------------------------------------------------------
    // Cancel
    // ------------------------------------------------------------------
    suspend fun cancelPreOrderAsync(request: CancelPreOrderRequest): Result<PreOrderResponse> {
        // Cancels through /cancel and returns a Result instead of using a callback. The steps are
        // the same as in the other Async methods: read the body, check the status, check for
        // blank, decode a non-null PreOrderResponse, and map each failure kind to an ApiError.
        val tag = "PreOrderNetwork"
        val operation = "cancelPreOrder"
        // A fresh key per call, so each attempt is treated as a new operation by the server.
        val key = IdempotencyKey.fresh()
        // A local alias for decoder, used only for the decode below.
        val json = decoder
        return try {
            // Resolved inside the try, so a lookup failure becomes a network_error Result.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/cancel")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The read failure is returned as-is through the inline lambda's return, skipping
            // every catch clause below.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // A non-2xx status with a readable body, even an empty one, goes to
            // apiErrorForErrorBody before blankness is considered.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // A 2xx body of null or one that does not match the schema throws here and becomes
                // decode_error with the response status.
                val decoded = json.decodeFromString(PreOrderResponse.serializer(), body)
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
            // Only seen if the client is set to throw for error statuses. Otherwise the isSuccess
            // branch above handles them.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // A timeout keeps its cause so callers can inspect the original exception inside
            // ApiError.Timeout.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Returns anything not matched above as network_error, using the message "Network
            // request failed" when the exception has none.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Fulfills a pre-order through /fulfill and returns a Result. The ordering matches the other
     * Async methods: read the body, check the status, check for blank, decode, then the outer
     * catches for response, timeout, I/O and any other failure.
     */
    public suspend fun fulfillPreOrderAsync(request: FulfillPreOrderRequest): Result<PreOrderResponse> {
        // Made before the try, so only this step can throw out of the method apart from
        // cancellation.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PreOrderNetwork"
        val operation = "fulfillPreOrder"
        val json = decoder
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/v1/preorders", "/fulfill")
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // A failed read exits the method directly with that failure. A successful read yields
            // the text checked below.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // For example, a 409 with a JSON error body is returned as apiErrorForErrorBody(409,
            // body), and decoding is never attempted.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Only reached for a 2xx response, so empty_response always carries a success code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            // A 2xx body that cannot be parsed is reported as a server error, not a network one.
            try {
                // Decodes to a non-nullable PreOrderResponse, so a literal null body fails here.
                val decoded = json.decodeFromString<PreOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine stops the call without producing
            // a Result.
            throw e
        } catch (e: ResponseException) {
            // Delegates to apiErrorForResponseException, the same as the other Async methods.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Uses the same Timeout mapping and fallback message as the other Async methods.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Network failure with a fallback message when the exception has none.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}

private const val TAG = "PreOrderNetwork"

/**
 * Same text as the literal prefix in the other methods, but only listPreOrders and updatePreOrder
 * read it.
 */
private const val PRE_ORDER_PUBLIC_PREFIX: String = "/api/v1/preorders"
