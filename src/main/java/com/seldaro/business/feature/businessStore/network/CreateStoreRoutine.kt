/*
 * Sends a JSON POST to create a store and passes the decoded response to onResult; HTTP errors,
 * blank bodies and thrown exceptions all become null, while cancellation still propagates.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreRequest
import com.seldaro.core.feature.business.store.network.CreateBusinessStoreResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/** Cria a loja via POST; entrega a resposta ou `null` em caso de falha. */
internal suspend fun BusinessStoreNetworkHandler.createStoreRoutine(
    request: CreateBusinessStoreRequest?,
    onResult: (CreateBusinessStoreResponse?) -> Unit,
) {
    // Built outside the try, so errors here reach the caller instead of onResult.
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "create")
    try {
        val client = seldaroClient
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        val text = response.bodyAsText()
        // A whitespace-only body is treated as failure, not decoded.
        if (text.isBlank()) {
            onResult(null)
            return
        }
        // A body of JSON null also yields null; malformed JSON throws into the Throwable handler.
        onResult(json.decodeFromString<CreateBusinessStoreResponse?>(text))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("BusinessStoreNetworkHandler", "createStore failed", e)
        onResult(null)
    }
}
