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

/**
 * Network calls for app build configs and releases; concurrent trigger
 * requests for the same key are joined rather than repeated.
 */
class AppBuildNetwork : IAppBuildNetwork {
    private val TAG = "AppBuildNetwork"
    private val TRIGGER_DEBOUNCE_MS = 5_000L

    companion object {
        fun shared() = KoinPlatform.getKoin().get<AppBuildNetwork>()
    }

    private val json = AppJson.json
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /** Coalesce concurrent/duplicate triggerBuild calls into one in-flight request. */
    private val inflightTriggersMutex = Mutex()
    private val inflightTriggers = mutableMapOf<String, Deferred<AppReleaseListResponse?>>()

    /**
     * Only businessId and buildConfigId form the key, e.g. "b1|c9", so requests that differ in any
     * other field still join one request.
     */
    private fun triggerKey(request: TriggerBuildRequest): String =
        "${request.businessId}|${request.buildConfigId}"

    private suspend fun triggerOrJoin(request: TriggerBuildRequest): AppReleaseListResponse? {
        val key = triggerKey(request)
        val deferred = inflightTriggersMutex.withLock {
            val existing = inflightTriggers[key]
            if (existing != null) {
                SeldaroLogger.d(TAG, "triggerBuild: joining in-flight request for $key")
                existing
            } else {
                // The request runs in the class scope, so cancelling the first caller does not
                // cancel the request that later callers have joined.
                val started = scope.async {
                    val response = seldaroClient.post(releaseUrl("TRIGGER_BUILD")) {
                        contentType(ContentType.Application.Json)
                        // Joined callers send no POST of their own, so one key covers each request
                        // actually sent.
                        header("Idempotency-Key", IdempotencyKey.fresh())
                        setBody(json.encodeToString(TriggerBuildRequest.serializer(), request))
                    }
                    val payload = response.bodyAsText()
                    if (payload.isBlank()) null
                    else json.decodeFromString(AppReleaseListResponse.serializer(), payload)
                }
                // The entry is stored while the lock is held, so a concurrent caller with the same
                // key finds it before the request completes.
                inflightTriggers[key] = started
                // Keep the finished request joinable for a short window, then forget it.
                scope.launch {
                    // A failure is ignored here so the cleanup below still runs; each caller still
                    // gets the failure from its own await.
                    try { started.await() } catch (_: Throwable) { }
                    // For 5 seconds after completion, the same key returns the stored result or
                    // failure without a new POST.
                    delay(TRIGGER_DEBOUNCE_MS)
                    inflightTriggersMutex.withLock { inflightTriggers.remove(key) }
                }
                started
            }
        }
        // The await runs outside the lock, so other callers are not blocked during the network
        // call.
        return deferred.await()
    }

    private fun configUrl(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/config/", action)

    private fun releaseUrl(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/release/", action)

    override fun createConfig(request: CreateAppBuildConfigRequest, onResult: (AppBuildConfigResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(configUrl("CREATE")) {
                    contentType(ContentType.Application.Json); header("Idempotency-Key", key)
                    setBody(json.encodeToString(CreateAppBuildConfigRequest.serializer(), request))
                }
                val payload = response.bodyAsText()
                // A blank body gives null to the callback before the status is checked.
                if (payload.isBlank()) { SeldaroLogger.e(TAG, "createConfig: null response or payload"); onResult(null); return@launch }
                SeldaroLogger.d(TAG, "createConfig: success")
                if (!response.status.isSuccess()) { SeldaroLogger.e(TAG, "createConfig: HTTP ${response.status.value}"); onResult(null); return@launch }
                onResult(json.decodeFromString(AppBuildConfigResponse.serializer().nullable, payload))
            } catch (e: CancellationException) { throw e }
            catch (e: Throwable) { SeldaroLogger.e(TAG, "createConfig failed: ${e.message}", e); onResult(null) }
        }
    }

}
