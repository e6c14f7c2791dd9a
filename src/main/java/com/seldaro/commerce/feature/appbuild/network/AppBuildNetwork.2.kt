package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigListResponse
import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import com.seldaro.core.feature.appbuild.network.AppReleaseResponse
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.appbuild.network.UpdateAppBuildConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class AppBuildNetwork : IAppBuildNetwork {

    internal val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope. Every
     * onResult callback runs on Dispatchers.Default, not the main thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AppBuildNetwork")
    )

    companion object {
        // Resolves from Koin, so an AppBuildNetwork binding must be registered before this is
        // called.
        fun shared(): AppBuildNetwork = KoinPlatform.getKoin().get()
    }

    override fun updateConfig(
        request: UpdateAppBuildConfigRequest,
        onResult: (AppBuildConfigResponse?) -> Unit
    ) {
        scope.launch {
            try {
                // A new key is made for each call, so separate calls never share an idempotency
                // key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = getSeldaroClient().post(configUrl("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateAppBuildConfigRequest.serializer(), request))
                }
                val payload = response.bodyAsText()
                // A blank body yields null whatever the HTTP status, since this check comes before
                // the status check.
                if (payload.isBlank()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("AppBuildNetwork", "updateConfig: success")
                // A non-2xx status yields null even when the body is not blank.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("AppBuildNetwork", "updateConfig: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The target type is nullable, so a JSON null body decodes to null instead of
                // throwing.
                onResult(json.decodeFromString<AppBuildConfigResponse?>(payload))
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation working; every other failure becomes a
                // null result.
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

    override fun triggerBuild(
        request: TriggerBuildRequest,
        onResult: (AppReleaseListResponse?) -> Unit
    ) {
        scope.launch {
            try {
                val response = triggerOrJoin(request)
                // A null result is still passed to onResult, so callers always get exactly one
                // callback.
                if (response == null) {
                    SeldaroLogger.e("AppBuildNetwork", "triggerBuild: null response or payload")
                } else {
                    SeldaroLogger.d("AppBuildNetwork", "triggerBuild: success")
                }
                onResult(response)
            } catch (e: Throwable) {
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
}
