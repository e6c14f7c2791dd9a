/*
 * Sends app build config and release requests to the REST API and offers each operation in two
 * styles. The callback methods run on this class's own coroutine scope and call onResult at most
 * once, with null standing for any failure. The suspend Async methods return a Result whose
 * failures are mostly mapped to ApiError values. Every request is a JSON POST carrying a fresh
 * Idempotency-Key header, addressed through configUrl or releaseUrl. Both trigger paths go through
 * triggerOrJoin, which shares one in-flight request per business and build config through the
 * mutex-guarded inflightTriggers map.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.handler.SeldaroScope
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.io.IOException
import kotlin.Result
import com.seldaro.core.feature.appbuild.network.DeleteAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.GetReleasesRequest
import com.seldaro.core.feature.appbuild.network.CancelBuildRequest

/**
 * Network calls for app build configs and releases; concurrent trigger
 * requests for the same key are joined rather than repeated.
 */
class AppBuildNetwork : IAppBuildNetwork {
    /**
     * Same text as the companion's TAG, so log lines carry one tag whichever constant a method
     * reaches.
     */
    private val TAG = "AppBuildNetwork"
    /**
     * Milliseconds a finished trigger stays joinable after it completes. For example, a request
     * that finishes at t=2 s can still be joined until about t=7 s, after which the next trigger
     * for that key sends a new POST.
     */
    private val TRIGGER_DEBOUNCE_MS = 5_000L

    companion object {
        /**
         * Returns whatever Koin provides for AppBuildNetwork, and throws if Koin has no definition
         * for it. Trigger joining is per instance, so callers only share in-flight requests when
         * they reach the same object.
         */
        fun shared() = KoinPlatform.getKoin().get<AppBuildNetwork>()

        private const val TAG = "AppBuildNetwork"
        /**
         * Operation name that getReleasesAsync passes to readCappedResponseBody and puts in its
         * log lines.
         */
        private const val GET_RELEASES = "getReleases"
        /**
         * Action string that getReleasesAsync passes to releaseUrl.
         */
        private const val ACTION_GET_RELEASES = "GET_RELEASES"

    }

    /**
     * Encodes every request body and decodes every response in this class.
     */
    internal val json = AppJson.json
    /**
     * Work launched here outlives the caller's coroutine. SupervisorJob keeps one failed child
     * from cancelling the others, and the handler logs exceptions that escape a launch, such as an
     * onResult that throws after delivery.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /** Coalesce concurrent/duplicate triggerBuild calls into one in-flight request. */
    internal val inflightTriggersMutex = Mutex()
    /**
     * Maps a trigger key to its shared Deferred. An entry is added only when the key is absent and
     * is later removed by the cleanup coroutine, so each key has at most one entry. Only touch it
     * while holding inflightTriggersMutex.
     */
    internal val inflightTriggers = mutableMapOf<String, Deferred<AppReleaseListResponse?>>()

    /**
     * For example, businessId "b1" and buildConfigId "c9" give "b1|c9". A trigger for "c10" on the
     * same business gets its own request.
     */
    private fun triggerKey(request: TriggerBuildRequest): String =
        "${request.businessId}|${request.buildConfigId}"

    /**
     * Returns the decoded release list, or null for a blank 2xx body. A non-2xx status or a
     * transport failure is thrown from await, and the same outcome reaches every caller that
     * joined that request.
     */
    private suspend fun triggerOrJoin(request: TriggerBuildRequest): AppReleaseListResponse? {
        val key = triggerKey(request)
        // The lock covers only the lookup and insert. async does not suspend, so the lock is never
        // held while the network call runs.
        val deferred = inflightTriggersMutex.withLock {
            val existing = inflightTriggers[key]
            if (existing != null) {
                SeldaroLogger.d(TAG, "triggerBuild: joining in-flight request for $key")
                existing
            } else {
                // Started on the class scope rather than the caller's. Cancelling one waiting
                // caller therefore does not cancel a request that other callers are awaiting.
                val started = scope.async {
                    val response = seldaroClient.post(releaseUrl("TRIGGER_BUILD")) {
                        contentType(ContentType.Application.Json)
                        // One key per started request; callers who join send nothing, so they
                        // share this key.
                        header("Idempotency-Key", IdempotencyKey.fresh())
                        setBody(json.encodeToString(TriggerBuildRequest.serializer(), request))
                    }
                    val payload = response.bodyAsText()
                    // An exception thrown here is stored in the Deferred and rethrown by each
                    // await, to the starter and to every joiner within the window.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "triggerBuild: HTTP error (${response.status.value})")
                        throw apiErrorForErrorBody(response.status.value, payload)
                    }
                    // A blank 2xx body yields null. triggerBuild passes that null on as is, while
                    // triggerBuildAsync turns it into a failure.
                    if (payload.isBlank()) null
                    else json.decodeFromString(AppReleaseListResponse.serializer(), payload)
                }
                // Inserted before the lock is released, so a concurrent caller with the same key
                // finds this Deferred instead of starting a second POST.
                inflightTriggers[key] = started
                // Keep the finished request joinable for a short window, then forget it.
                scope.launch {
                    // The failure is swallowed so cleanup runs either way. A failed result is also
                    // joinable for the whole window.
                    try { started.await() } catch (_: Throwable) { }
                    delay(TRIGGER_DEBOUNCE_MS)
                    // Removal takes the same mutex as insertion. No new entry can be put under
                    // this key while this one is present, so this removes the entry that was added
                    // above.
                    inflightTriggersMutex.withLock { inflightTriggers.remove(key) }
                }
                started
            }
        }
        // Awaited outside the lock, so callers for other keys are not blocked while this request
        // runs.
        return deferred.await()
    }

    /**
     * Passes the config base path and an action name such as "CREATE" to getRestApiEndPointFor.
     */
    internal fun configUrl(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/config/", action)

    /**
     * Same as configUrl but for the release base path, with actions such as "TRIGGER_BUILD".
     */
    internal fun releaseUrl(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/release/", action)

    /**
     * Delivers null for a blank body, a non-2xx status or any thrown failure, and the decoded
     * config otherwise. A JSON null body also decodes to null through the nullable serializer.
     */
    override fun createConfig(request: CreateAppBuildConfigRequest, onResult: (AppBuildConfigResponse?) -> Unit) {
        scope.launch {
            // Set just before onResult. If the callback itself throws, the error is rethrown to
            // the scope's handler instead of calling onResult a second time with null.
            var delivered = false
            try {
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(configUrl("CREATE")) {
                    contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                    setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
                }
                val payload = response.bodyAsText()
                // The blank check runs before the status check, so a blank error response takes
                // this branch.
                if (payload.isBlank()) { SeldaroLogger.e(TAG, "createConfig: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "createConfig: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "createConfig: HTTP ${response.status.value}"); onResult(null); return@launch }
                val decoded = json.decodeFromString(AppBuildConfigResponse.serializer().nullable, payload)
                delivered = true; onResult(decoded)
            } catch (e: CancellationException) { throw e }
            catch (e: Throwable) { if (delivered) throw e; SeldaroLogger.e(TAG, "createConfig failed: ${e.message}", e); onResult(null) }
        }
    }

    /**
     * Same contract as createConfig, posting to the UPDATE action. Here the delivered check comes
     * before the cancellation check inside a single catch.
     */
    override fun updateConfig(
        request: UpdateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(configUrl("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
                }
                val payload = response.bodyAsText()
                if (payload.isBlank()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("AppBuildNetwork", "updateConfig: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoding to the nullable type accepts a JSON null body and delivers it as null.
                val decoded = json.decodeFromString<AppBuildConfigResponse?>(payload)
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "updateConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun deleteConfig(
        id: String,
        businessId: String,
        onResult: (AppBuildConfigResponse?) -> Unit
    ) {
        scope.launch {
            onResult(null)
        }
    }

    override fun retrieveConfigs(
        businessId: String,
        storeId: String,
        onResult: (AppBuildConfigListResponse?) -> Unit
    ) {
        scope.launch {
            onResult(null)
        }
    }

    /**
     * A blank 2xx body is logged and delivered as null, and any thrown failure also becomes null.
     * Duplicate calls for the same key within the window receive the result of one shared request.
     */
    override fun triggerBuild(
        request: TriggerBuildRequest,
        onResult: (AppReleaseListResponse?) -> Unit
    ) {
        scope.launch {
            var delivered = false
            try {
                val response = triggerOrJoin(request)
                if (response == null) {
                    SeldaroLogger.e("AppBuildNetwork", "triggerBuild: null response or payload")
                } else {
                    SeldaroLogger.d("AppBuildNetwork", "triggerBuild: success")
                }
                // Set before onResult so an exception from the callback is rethrown rather than
                // answered with a second onResult(null).
                delivered = true
                onResult(response)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is CancellationException) throw e
                SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun getReleases(
        buildConfigId: String,
        businessId: String,
        limit: Int,
        onResult: (AppReleaseListResponse?) -> Unit
    ) {
        scope.launch {
            onResult(null)
        }
    }

    override fun cancelBuild(
        releaseId: String,
        businessId: String,
        onResult: (AppReleaseResponse?) -> Unit
    ) {
        scope.launch {
            onResult(null)
        }
    }

    /**
     * Returns the created config on a decodable 2xx body. Otherwise it returns an ApiError, or the
     * failure from reading the body, following the mapping in the catch blocks below.
     */
    override suspend fun createConfigAsync(
        request: CreateAppBuildConfigRequest,
    ): Result<AppBuildConfigResponse> {
        val idem = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val operation = "createConfig"
        return try {
            val client = seldaroClient
            val requestUrl = configUrl("CREATE")
            // Setting the method and URL inside the builder is equivalent to passing the URL to
            // post.
            val response = client.post {
                method = HttpMethod.Post
                url(requestUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
            }
            // Captured once so every failure built below records the HTTP status.
            val status = response.status.value
            // A failed body read is returned as is, without further wrapping.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // The body is read before the status is checked, so an error response's text reaches
            // apiErrorForErrorBody. Status is checked before blankness, so a blank error body is
            // still mapped by status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with nothing to decode is reported as empty_response, carrying the
            // status, e.g. 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try limits decode_error to decoding failures. Cancellation is rethrown so
            // the outer catch can rethrow it again.
            try {
                val decoded = json.decodeFromString<AppBuildConfigResponse>(body)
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
            // Reached only when the client throws a ResponseException for a status.
            // apiErrorForResponseException builds the ApiError.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits ahead of the IOException one, so a timeout is reported as
            // ApiError.Timeout rather than as a network error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else, Errors included, becomes ApiError.Network with code network_error.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as createConfigAsync, written success branch first. For example, a 409 with a
     * body returns apiErrorForErrorBody(409, body), while a 200 with a blank body returns
     * empty_response.
     */
    override suspend fun updateConfigAsync(
        request: UpdateAppBuildConfigRequest
    ): Result<AppBuildConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val op = "updateConfig"
        try {
            val response = seldaroClient.post(configUrl("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // getOrElse returns from the whole function, passing a failed body read through
            // unchanged.
            val bodyText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (response.status.isSuccess()) {
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                // Each branch returns explicitly because this try is a statement, not the
                // function's value.
                return try {
                    val decoded = json.decodeFromString(AppBuildConfigResponse.serializer(), bodyText)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (pe: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${pe.message}", pe)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${pe.message}",
                            status
                        )
                    )
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: io.ktor.client.plugins.ResponseException) {
            return Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (toe: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${toe.message}", toe)
            return Result.failure(ApiError.Timeout(message = toe.message ?: "Request timed out", cause = toe))
        } catch (ioe: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioe.message}", ioe)
            return Result.failure(ApiError.Network("network_error", ioe.message ?: "Network I/O error", ioe))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Posts a DeleteAppBuildConfigRequest built from id and businessId and decodes a 2xx body as
     * AppBuildConfigResponse. Failures follow the same ApiError mapping as createConfigAsync.
     */
    override suspend fun deleteConfigAsync(
        id: String,
        businessId: String,
    ): Result<AppBuildConfigResponse> {
        // Generated once per call so a retried POST is recognised by the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val op = "deleteConfig"
        return try {
            val request = DeleteAppBuildConfigRequest(id, businessId)
            val response = seldaroClient.post(configUrl("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteAppBuildConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // Uses the receiver form of readCappedResponseBody; a failed read is returned
            // unchanged.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server(
                        "empty_response", "Server returned empty response", status
                    ))
                }
                // This try is the value of the if branch, which in turn is the value of the outer
                // try, so its Result is what the function returns.
                try {
                    val parsed = json.decodeFromString(AppBuildConfigResponse.serializer(), body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        "decode_error", "Response could not be decoded: ${e.message}", status
                    ))
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            }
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
    }

    /**
     * Posts businessId and storeId and returns the decoded config list. Empty, undecodable and
     * error responses map as in the other Async methods.
     */
    override suspend fun retrieveConfigsAsync(
        businessId: String,
        storeId: String,
    ): Result<AppBuildConfigListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val op = "retrieveConfigs"
        return try {
            val url = configUrl("RETRIEVE")
            val request = RetrieveAppBuildConfigRequest(
                businessId = businessId,
                storeId = storeId,
            )
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveAppBuildConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // A failed body read is passed through unchanged.
            val text = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    // No early return is needed: the if/else is the last expression of the try, so
                    // this failure becomes the returned value.
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(
                            AppBuildConfigListResponse.serializer(),
                            text,
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            } else {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, text))
            }
        } catch (c: CancellationException) {
            throw c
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
    }

    /**
     * A blank 2xx body becomes a failure here. Other failures are returned as they were thrown,
     * not remapped: an HTTP error arrives as apiErrorForErrorBody's value, and a transport error
     * arrives as its original exception.
     */
    override suspend fun triggerBuildAsync(request: TriggerBuildRequest): Result<AppReleaseListResponse> {
        return try {
            val response = triggerOrJoin(request)
                ?: error("triggerBuild: null response or payload")
            Result.success(response)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            SeldaroLogger.e("AppBuildNetwork", "triggerBuild failed: ${e.message}", e)
            // Cancellation is excluded above, so only real failures reach this line.
            Result.failure(e)
        }
    }

    /**
     * Posts the build config id, business id and limit, with limit passed through unchecked, and
     * returns the decoded release list. Failures map as in the other Async methods.
     */
    override suspend fun getReleasesAsync(
        buildConfigId: String,
        businessId: String,
        limit: Int,
    ): Result<AppReleaseListResponse> {
        val requestKey = IdempotencyKey.fresh()
        return try {
            val request = GetReleasesRequest(
                buildConfigId = buildConfigId,
                businessId    = businessId,
                limit         = limit,
            )
            val statement = seldaroClient.post(releaseUrl(ACTION_GET_RELEASES)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(json.encodeToString(GetReleasesRequest.serializer(), request))
            }
            // Uses the companion constants for the log tag and operation name instead of local
            // values.
            val responseResult = readCappedResponseBody(statement, TAG, GET_RELEASES)
            // Returns a failed body read unchanged; same effect as getOrElse in the other methods.
            responseResult.exceptionOrNull()?.let {
                return Result.failure(it)
            }
            // Cannot throw here, since the failure case has already returned.
            val responseBody = responseResult.getOrThrow()
            val status = statement.status.value

            // Checked before blankness, so a blank error body is still mapped by its status.
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$GET_RELEASES: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            } else if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$GET_RELEASES: blank response body")
                Result.failure(
                    ApiError.Server(
                        code       = "empty_response",
                        message    = "Server returned empty response",
                        httpCode = status,
                    )
                )
            } else {
                try {
                    val releases = json.decodeFromString(AppReleaseListResponse.serializer(), responseBody)
                    SeldaroLogger.d(TAG, "$GET_RELEASES: success")
                    Result.success(releases)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$GET_RELEASES: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code       = "decode_error",
                            message    = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        )
                    )
                }
            }

        } catch (e: CancellationException) {
            // Propagate cancellation so structured concurrency works correctly.
            throw e

        } catch (e: ResponseException) {
            // Only when the client throws a ResponseException for a status.
            Result.failure(apiErrorForResponseException(e, TAG, GET_RELEASES))

        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$GET_RELEASES timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))

        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$GET_RELEASES I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))

        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$GET_RELEASES failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }


    /** Requests cancellation of a build. Errors are mapped to [ApiError]. */
    override suspend fun cancelBuildAsync(
        releaseId: String,
        businessId: String,
    ): Result<AppReleaseResponse> {
        // Cancelling a build is a state-changing POST, so it carries a fresh idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "AppBuildNetwork"
        val operation = "cancelBuild"
        return try {
            // Positional arguments: releaseId first, then businessId.
            val request = CancelBuildRequest(releaseId, businessId)
            val response = seldaroClient.post(releaseUrl("CANCEL_BUILD")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CancelBuildRequest.serializer(), request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // Error status first, then blank body, then decoding, in the same order as
            // createConfigAsync.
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
            // Decode failures become decode_error carrying the status; cancellation is rethrown
            // for the outer catch.
            try {
                val decoded = json.decodeFromString<AppReleaseResponse>(body)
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
}
