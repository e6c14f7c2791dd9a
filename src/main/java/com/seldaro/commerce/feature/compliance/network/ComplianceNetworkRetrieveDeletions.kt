/*
 * Posts a data-deletion retrieval request as JSON to the compliance REST endpoint with a newly
 * generated Idempotency-Key header, and hands the decoded reply to onResult. Blank bodies,
 * non-success statuses and thrown errors other than cancellation are logged and reported as null.
 */
package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

// ------------------------
// RetrieveDeletions
// ------------------------
internal suspend fun ComplianceNetwork.performRetrieveDeletions(
    onResult: (RetrieveDataDeletionResponse?) -> Unit,
    request: RetrieveDataDeletionRequest,
) {
    val top = "/api/compliance/"
    val subPath = "RETRIEVE_DATA_DELETION"
    val finalUrl = SeldaroConfig.shared().getRestApiEndPointFor(top, subPath)

    try {
        val idem = IdempotencyKey.fresh()
        val resp: HttpResponse =
            seldaroClient.post {
                method = HttpMethod.Post
                url(finalUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }

        val bodyText = resp.bodyAsText()
        // This check runs before the status check, so an error status with an empty body is logged
        // as a null response without its HTTP code.
        if (bodyText.isBlank()) {
            SeldaroLogger.e("ComplianceNetwork", "retrieveDeletions: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("ComplianceNetwork", "retrieveDeletions: success")
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("ComplianceNetwork", "retrieveDeletions: HTTP ${resp.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a body holding the JSON literal null into a null result
        // instead of an exception; malformed JSON throws and is handled below.
        onResult(json.decodeFromString(RetrieveDataDeletionResponse.serializer().nullable, bodyText))
    } catch (e: Throwable) {
        // Rethrowing cancellation lets the calling coroutine stop instead of receiving a null
        // result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ComplianceNetwork", "retrieveDeletions failed: ${e.message}", e)
        onResult(null)
    }
}
