/*
 * Deletes an app build config, picked by id within a business, through a JSON POST to the config
 * DELETE endpoint and passes the decoded config response, or null, to onResult. Blank bodies,
 * failing statuses and thrown errors are logged and become null. Cancellation propagates to the
 * caller.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppBuildConfigResponse
import com.seldaro.core.feature.appbuild.network.DeleteAppBuildConfigRequest
import com.seldaro.core.log.SeldaroLogger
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
import kotlinx.serialization.builtins.nullable

suspend fun AppBuildNetwork.deleteConfig(
    id: String,
    businessId: String,
    onResult: (AppBuildConfigResponse?) -> Unit
) {
    try {
        val request = DeleteAppBuildConfigRequest(id, businessId)
        // Generated fresh per call, so two deleteConfig calls never send the same key.
        val idempotencyKey = IdempotencyKey.fresh()

        val response =
            seldaroClient.post(configUrl("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The body is encoded to a string with the shared json instance, so the JSON
                // content type set above is what describes it.
                setBody(json.encodeToString(DeleteAppBuildConfigRequest.serializer(), request))
            }

        val body = response.bodyAsText()

        // For example, a 404 with an empty body ends here, not in the status branch below.
        if (body.isBlank()) {
            SeldaroLogger.e("AppBuildNetwork", "deleteConfig: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("AppBuildNetwork", "deleteConfig: success")
        // A non-empty body on a failing status, such as an error payload, is never decoded; only
        // the status code is logged.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("AppBuildNetwork", "deleteConfig: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        onResult(json.decodeFromString(AppBuildConfigResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        // Lets cooperative cancellation reach the caller instead of becoming a logged failure.
        if (e is CancellationException) throw e
        SeldaroLogger.e("AppBuildNetwork", "deleteConfig failed: ${e.message}", e)
        onResult(null)
    }
}
