package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsRequest
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

// Posts the restock-alert check and passes the decoded result to the callback.
class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {

    /**
     * onResult gets null for a blank body, a non-success status or any thrown failure other than
     * cancellation.
     */
    override suspend fun checkAlerts(
        request: CheckRestockAlertsRequest,
        onResult: (CheckRestockAlertsResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/restock/", "check",
        )
        try {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // Each call gets a new key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val payload = response.bodyAsText()
            // A blank body yields null before the status is checked, so even a success status with
            // no payload gives null.
            if (payload.isBlank()) {
                SeldaroLogger.e("RestockAlertNetwork", "checkAlerts: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("RestockAlertNetwork", "checkAlerts: success")
                if (response.status.isSuccess()) {
                    // A body that fails to decode throws into the catch below and also yields
                    // null.
                    onResult(decoder.decodeFromString<CheckRestockAlertsResponse?>(payload))
                } else {
                    SeldaroLogger.e("RestockAlertNetwork", "checkAlerts: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; otherwise the Throwable catch
            // would swallow it and report null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("RestockAlertNetwork", "checkAlerts failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /** Root-scoped shared instance. */
        fun shared(): RestockAlertNetwork {
            // Touches SeldaroKoin so its object is initialized before the lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<RestockAlertNetwork>()
        }
    }
}
