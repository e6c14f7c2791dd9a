package com.seldaro.core.feature.gathering.network

import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Header carrying the idempotency key of a POST request. */
internal const val IDEMPOTENCY_KEY_HEADER: String = "Idempotency-Key"

/**
 * Issue a JSON POST that carries an optional `Idempotency-Key` header.
 *
 * The header is only sent when [idempotencyKey] is not null. A null [body]
 * is sent as an explicit null body.
 */
internal suspend inline fun <reified B : Any> HttpClient.postGatheringJson(
    url: String,
    body: B?,
    idempotencyKey: String?,
): HttpResponse = post {
    url(url)
    // The JSON content type lets content negotiation serialize the body as JSON.
    contentType(ContentType.Application.Json)
    if (idempotencyKey != null) header(IDEMPOTENCY_KEY_HEADER, idempotencyKey)
    // Because B is reified, setBody records the body's declared type, so the serializer handles
    // it, including a null body.
    setBody(body)
}

/**
 * Create a scope on the default dispatcher for delivering Gathering callbacks.
 *
 * The supervisor job keeps one failing callback from cancelling the others, and
 * the handler logs any exception a callback throws under [tag] at `e` level.
 */
internal fun gatheringCallbackScope(tag: String): CoroutineScope {
    val handler = CoroutineExceptionHandler { _, throwable ->
        SeldaroLogger.e(tag, "callback threw", throwable)
    }
    // The handler catches only failures from coroutines started with launch. With async, the
    // failure stays in the returned Deferred.
    return CoroutineScope(SupervisorJob() + Dispatchers.Default + handler)
}
