/*
 * Sends each conversation call as a JSON POST to the chat endpoint for its action and hands the
 * decoded reply to onResult. Every public method delegates to the private post helper. That helper
 * builds the URL from SeldaroConfig, attaches an idempotency key, checks the body and the status,
 * and decodes with the inherited decoder. The client provider is invoked on every request, so the
 * HttpClient is looked up per call rather than once at construction. onResult is not called at all
 * when the coroutine is cancelled.
 */
package com.seldaro.communication.conversation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.conversation.event.ConversationEvent
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable

import org.koin.mp.KoinPlatform

/**
 * [IConversationNetwork] for the `/api/chat/` endpoints. Every request is a JSON POST with a
 * fresh Idempotency-Key; a blank body, a non-2xx status or any failure reaches onResult as null.
 */
internal class ConversationNetwork(private val client: () -> HttpClient = { seldaroClient }) : BaseNetwork(), IConversationNetwork {
    // Returns the instance registered in Koin, so one must be declared there before this is
    // called.
    companion object {
        fun shared(): ConversationNetwork = KoinPlatform.getKoin().get()
    }

    // Both retrieve overloads post to the same retrieve action; only the serialized request body
    // differs.
    override suspend fun retrieve(request: FetchConversationRequest, onResult: (FetchConversationResponse?) -> Unit) =
        post(ConversationEvent.retrieve, request, FetchConversationResponse.serializer(), onResult)

    override suspend fun retrieve(request: FetchBusinessConversationRequest, onResult: (FetchConversationResponse?) -> Unit) =
        post(ConversationEvent.retrieve, request, FetchConversationResponse.serializer(), onResult)

    override suspend fun createConversation(request: CreateConversationRequest, onResult: (CreateConversationResponse?) -> Unit) =
        post(ConversationEvent.create, request, CreateConversationResponse.serializer(), onResult)

    override suspend fun getOrCreateDirect(request: DirectConversationRequest, onResult: (CreateConversationResponse?) -> Unit) =
        post(ConversationEvent.direct, request, CreateConversationResponse.serializer(), onResult)

    override suspend fun getOrCreateForGathering(request: GatheringConversationRequest, onResult: (CreateConversationResponse?) -> Unit) =
        post(ConversationEvent.gathering, request, CreateConversationResponse.serializer(), onResult)

    // Reuses the gathering request type but decodes the listing response type, the same one
    // retrieve uses.
    override suspend fun unread(request: GatheringConversationRequest, onResult: (FetchConversationResponse?) -> Unit) =
        post(ConversationEvent.unread, request, FetchConversationResponse.serializer(), onResult)

    // Req is reified because Ktor's setBody needs the body's static type to pick a serializer,
    // which in turn forces the function to be inline.
    private suspend inline fun <reified Req, Res : Any> post(
        action: String,
        request: Req,
        serializer: KSerializer<Res>,
        onResult: (Res?) -> Unit
    ) {
        // The URL is built from the shared config on every call, so config changes apply to the
        // next request.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(ConversationEvent.api, action)
        // Stays null unless decoding succeeds; it is declared outside the try so it can be
        // delivered after it.
        var parsed: Res? = null
        try {
            val response = client().post(url) {
                contentType(ContentType.Application.Json)
                // A new key is drawn for each call, so calling a method again sends a different
                // key, not a retry of the same request.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The body is read before the status is checked, so a blank error response is reported
            // by the blank-body branch.
            val body = response.bodyAsText()
            // This is checked before the status, so a non-2xx reply with an empty body is logged
            // as a warning, not as an HTTP error.
            if (body.isBlank()) {
                SeldaroLogger.w("ConversationNetwork", "$action: blank response body")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ConversationNetwork", "$action: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a JSON null body decode to null instead of throwing,
            // and that null then reaches onResult as a failure.
            parsed = decoder.decodeFromString(serializer.nullable, body)
        } catch (e: Throwable) {
            // Rethrowing lets coroutine cancellation propagate instead of being swallowed and
            // turned into a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ConversationNetwork", "$action failed: ${e.message}", e)
            onResult(null)
            return
        }
        // This call is outside the try, so an exception thrown by onResult propagates to the
        // caller instead of being caught and reported as a second, null result.
        onResult(parsed)
    }
}
