package com.seldaro.commerce.feature.shipping.network

import com.seldaro.core.feature.shipping.model.ShippingConfig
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class ShippingConfigNetwork(
    protected val json: Json,
) : IShippingConfigNetwork {

    companion object { private const val TAG = "ShippingConfigNetwork" }

    override fun delete(
        id: String,
        businessId: String,
        onResult: (ShippingConfig?) -> Unit,
    ) {
        // Runs on the main dispatcher, so onResult is called on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val request = DeleteShippingConfigRequest(id, businessId)
                // A new key is made on every call, so repeated calls never share one.
                val key = IdempotencyKey.fresh()
                val response = seldaroClient
                    .post(url("DELETE")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(json.encodeToString(request))
                    }
                val text = response.bodyAsText()
                // A blank body returns null before the status is checked, so an empty error reply
                // is logged without its HTTP code.
                if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // The nullable serializer lets a JSON null body decode to null instead of
                // throwing.
                onResult(json.decodeFromString(ShippingConfig.serializer().nullable, text))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                onResult(null)
            }
        }
    }
}
