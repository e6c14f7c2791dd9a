/*
 * Deletes one stock audit by sending a JSON POST with a new idempotency key, then reports the
 * outcome through onResult. A blank body, a non-success status or any thrown error other than
 * cancellation is logged and reported as null. Otherwise the body is decoded as a nullable
 * StockAudit and passed on. The request relies on the url and json members of StockAuditNetwork.
 */
package com.seldaro.commerce.feature.inventory.audit.network

import com.seldaro.core.feature.inventory.audit.model.StockAudit
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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

internal suspend fun StockAuditNetwork.delete(
    id: String,
    businessId: String,
    onResult: (StockAudit?) -> Unit,
) {
    // Set just before the decoded result is handed over, so if onResult throws there, the catch
    // block logs the error without calling onResult a second time.
    var delivered = false
    try {
        val request = DeleteStockAuditRequest(id = id, businessId = businessId)
        val idempotencyKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(url("DELETE")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(DeleteStockAuditRequest.serializer(), request))
        }
        val raw = response.bodyAsText()
        // Checked before the status, so a blank body yields null even with a success status; a
        // non-blank error body goes on to the status check.
        if (raw.isBlank()) {
            SeldaroLogger.e("StockAuditNetwork", "delete: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("StockAuditNetwork", "delete: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("StockAuditNetwork", "delete: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a JSON null body decode to null, which is passed on as a
        // delivered result rather than treated as an error.
        val decoded = json.decodeFromString(StockAudit.serializer().nullable, raw)
        delivered = true
        onResult(decoded)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Throwable) {
        SeldaroLogger.e("StockAuditNetwork", "delete failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
