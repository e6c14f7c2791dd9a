/*
 * Requests the business's notifications with one POST and reports the outcome through onResult
 * instead of a return value. The request goes out as JSON with an Idempotency-Key header built for
 * this call. The response body is read as text and checked for blankness, then the status is
 * checked, and only then is the body decoded. Every failure path calls onResult with null, except
 * cancellation, which is rethrown.
 */
package com.seldaro.commerce.feature.notification.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.notification.network.NotificationRetrieveRequest
import com.seldaro.core.feature.notification.network.NotificationRetrieveResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Fetches the business's notifications.
 * POSTs to the RETRIEVE_BUSINESS_NOTIFICATION endpoint with a fresh Idempotency-Key and
 * passes the decoded response, or null on any failure, to [onResult].
 */
internal suspend fun NotificationNetwork.retrieveForBusinessRoutine(
    request: NotificationRetrieveRequest,
    onResult: (NotificationRetrieveResponse?) -> Unit,
) {
    try {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/notification/", "RETRIEVE_BUSINESS_NOTIFICATION")
        val idempotencyKey = IdempotencyKey.fresh()

        val statement: HttpStatement = seldaroClient.preparePost(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }

        val httpResponse = statement.execute()
        val bodyText = httpResponse.bodyAsText()
        // A blank body is rejected before the status is examined, so a failed response with no
        // body is logged here and not with its status code.
        if (bodyText.isBlank()) {
            SeldaroLogger.e("NotificationNetwork", "retrieveForBusiness: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("NotificationNetwork", "retrieveForBusiness: success")
        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("NotificationNetwork", "retrieveForBusiness: HTTP ${httpResponse.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a body of literal JSON null decode to null, which reaches
        // onResult just like a failure.
        onResult(json.decodeFromString(NotificationRetrieveResponse.serializer().nullable, bodyText))
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating; otherwise the Throwable catch below
        // would swallow it and report null.
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("NotificationNetwork", "retrieveForBusiness failed: ${e.message}", e)
        onResult(null)
    }
}
