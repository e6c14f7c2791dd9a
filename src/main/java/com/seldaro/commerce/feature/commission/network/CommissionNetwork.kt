package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleResponse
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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal class CommissionNetwork {

    val json = Json { ignoreUnknownKeys = true }

    private val scope = CoroutineScope(Dispatchers.Default)

    fun updateRule(request: UpdateCommissionRuleRequest, onResult: (UpdateCommissionRuleResponse?) -> Unit
    ) {
        // onResult runs on a Dispatchers.Default thread, not the caller's, so callers touching UI
        // state must switch threads themselves.
        scope.launch {
            val apiEndPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor(
                    "/api/commission/",
                    "UPDATE_COMMISSION_RULE"
                )
            try {
                // A new key is drawn on every call, so submitting the same request object twice
                // sends two different keys.
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiEndPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val rawJson = response.bodyAsText()

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("CommissionNetwork", "updateRule: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // A blank body, a literal JSON null, an HTTP error and any exception all reach
                // onResult as null, so callers cannot tell them apart.
                val result = if (rawJson.isBlank()) null
                else json.decodeFromString(UpdateCommissionRuleResponse.serializer().nullable, rawJson)
                onResult(result)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates; without this the Throwable branch
                // would swallow it and call onResult(null).
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("CommissionNetwork", "updateRule failed", e)
                onResult(null)
            }
        }
    }
}
