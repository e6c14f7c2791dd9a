/*
 * Posts a list of user ids to the chat participants endpoint and maps the reply onto a
 * ParticipantsAnswer: Profiles for a decoded non-blank 2xx body, RouteMissing for 404, Failed
 * otherwise. The status is checked both on a returned response and on a thrown ResponseException,
 * so a 404 gives RouteMissing whichever way it arrives. Every failure goes through failed, which
 * logs and returns Failed.
 */
package com.seldaro.communication.participant.directory

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.chat.conversation.network.ChatParticipantsRequest
import com.seldaro.core.feature.chat.conversation.network.ChatParticipantsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Sends the participants batch and classifies the answer. [client] is injectable; by default it is the
 * shared `getSeldaroClient`.
 */
class ChatParticipantNetwork(private val client: () -> HttpClient = { seldaroClient }) : BaseNetwork() {

  suspend fun fetch(userIds: List<String>): ParticipantsAnswer {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/", "participants")
    return try {
      val response = client().post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(ChatParticipantsRequest(userIds))
      }
      when {
        // 404 is tested before isSuccess because it also fails isSuccess and would otherwise
        // become Failed.
        response.status == HttpStatusCode.NotFound -> ParticipantsAnswer.RouteMissing
        !response.status.isSuccess() -> failed("HTTP ${response.status.value}", userIds.size)
        else -> {
          val raw = response.bodyAsText()
          // An empty or whitespace-only 2xx body becomes Failed instead of reaching the decoder.
          if (raw.isBlank()) failed("blank body", userIds.size)
          else ParticipantsAnswer.Profiles(decoder.decodeFromString(ChatParticipantsResponse.serializer(), raw).payload)
        }
      }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so the generic Exception branch below cannot swallow coroutine
      // cancellation.
      throw error
    } catch (error: ResponseException) {
      when {
        error.response.status == HttpStatusCode.NotFound -> ParticipantsAnswer.RouteMissing
        else -> failed("HTTP ${error.response.status.value}", userIds.size)
      }
    } catch (error: Exception) {
      // Transport and decode errors end here; the exception's class name is the logged reason, or
      // "error" for a class without a simple name, such as an anonymous one.
      failed(error::class.simpleName ?: "error", userIds.size)
    }
  }

  private fun failed(reason: String, batchSize: Int): ParticipantsAnswer {
    // Logs only the reason and the batch size, never a payload or an id list.
    SeldaroLogger.w("ChatParticipantNetwork", "participants lookup failed ($reason) for a batch of $batchSize")
    return ParticipantsAnswer.Failed
  }
}
