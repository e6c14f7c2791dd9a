package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        fun shared(): CallNetwork = SeldaroKoin.get()
    }

    /**
     * A fresh key per call, so retrying through this overload is not deduplicated.
     */
    override suspend fun initiateCall(
        request: InitiateCallRequest?,
        onResult: (InitiateCallResponse?) -> Unit,
    ) = initiateCall(request, IdempotencyKey.fresh(), onResult)

    /** Callers that retry must reuse the same key so the server dedups to one call. */
    suspend fun initiateCall(
        request: InitiateCallRequest?,
        idempotencyKey: String,
        onResult: (InitiateCallResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "create")
        try {
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so a failing response with an empty body is logged as a
            // blank-body warning, not as an HTTP error.
            if (body.isBlank()) {
                SeldaroLogger.w("CallNetwork", "initiateCall: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CallNetwork", "initiateCall: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val json = getDecoder()
            // The nullable serializer turns a literal JSON null body into a null result instead of
            // a decode error.
            onResult(json.decodeFromString(InitiateCallResponse.serializer().nullable, body))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("CallNetwork", "initiateCall failed: ${t.message}", t)
            onResult(null)
        }
    }

}
