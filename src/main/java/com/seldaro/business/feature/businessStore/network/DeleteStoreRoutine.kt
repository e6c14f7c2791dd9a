/*
 * Deletes a store by POSTing its id wrapped in an IdRequest and reports a Boolean through
 * onResult: true only when the call succeeds and the decoded body's status equals SUCCESS, false
 * on every other outcome.
 */
package com.seldaro.business.feature.businessStore.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/** API com **delete** como POST, enviando um [IdRequest]. */
internal suspend fun BusinessStoreNetworkHandler.deleteStoreRoutine(
    businessStoreId: String,
    onResult: (Boolean) -> Unit,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/business/store/", "delete")
    try {
        val request = IdRequest(id = businessStoreId)
        val client = seldaroClient
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A non-2xx status reports false without reading the body.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore: HTTP ${response.status.value}")
            onResult(false)
            return
        }
        val text = response.bodyAsText()
        if (text.isBlank()) {
            onResult(false)
            return
        }
        // Decoded as a non-null type, so malformed JSON or a JSON null body throws and ends in the
        // Throwable handler as false.
        val parsed = json.decodeFromString<DeleteStoreResponse>(text)
        // Exact, case-sensitive match: a status of "success" or any other value gives false.
        onResult(parsed.status == "SUCCESS")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("BusinessStoreNetworkHandler", "deleteStore failed", e)
        onResult(false)
    }
}
