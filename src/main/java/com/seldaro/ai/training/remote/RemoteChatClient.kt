package com.seldaro.ai.training.remote

import com.seldaro.ai.ai.SseParser
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The chat surface of a remote engine, over its OpenAI-compatible
 * `/v1/chat/completions` and `/v1/completions` endpoints.
 *
 * Streaming is OpenAI-shaped: tokens arrive as `data:` SSE frames of
 * `choices[].delta.content`, ended by `data: [DONE]`.
 *
 * Each result carries the backend echoed on the `x-seldaro-backend` header,
 * or null when the answer did not carry one.
 */
class RemoteChatClient(
  endpoint: String,
  val credentials: RemoteCredentialBootstrap,
  http: HttpClient,
  private val requestTimeoutMillis: Long = 300_000L,
) {
  private val remote = RemoteHttp(endpoint, credentials, http)

  /** The endpoint this client sends to. */
  val endpoint: String get() = remote.base

  // ── models + residency ───────────────────────────────────────────────────

  /** The engine's model catalogue: `GET /v1/models`. */
  suspend fun models(): List<RemoteModel> {
    val body = request(HttpMethod.Get, "/v1/models", null)
    val data = parseObject(body, "/v1/models")["data"] as? JsonArray
      ?: throw protocolError("/v1/models answered without a data list")
    // Entries that are not objects or fail to decode are dropped silently, so the list can be
    // shorter than the data array.
    return data.mapNotNull { element ->
      val obj = element as? JsonObject ?: return@mapNotNull null
      runCatching { trainingJson.decodeFromJsonElement(RemoteModel.serializer(), obj) }.getOrNull()
    }
  }

  // ── chat ─────────────────────────────────────────────────────────────────

  /**
   * Stream a chat completion, token by token.
   *
   * The flow emits [RemoteChatEvent.Opened] first (carrying the echoed backend),
   * then one [RemoteChatEvent.Delta] per non-empty token, then one
   * [RemoteChatEvent.Completed] once the stream ends.
   *
   * A non-2xx answer is thrown when the flow is collected, before any event is
   * emitted. The request runs with a timeout of [Long.MAX_VALUE].
   */
  fun chat(request: RemoteChatRequest): Flow<RemoteChatEvent> = channelFlow {
    // A streamed reply runs with no overall deadline; requestTimeoutMillis applies only to the
    // non-streamed calls, so a stalled stream is ended only by cancelling the collector.
    remote.exchange(timeoutMillis = Long.MAX_VALUE, configure = {
      method = HttpMethod.Post
      url(remote.url(CHAT_PATH))
      accept(ContentType.Text.EventStream)
      setBody(TextContent(body(request, stream = true).toString(), ContentType.Application.Json))
    }) { response ->
      if (!response.status.isSuccess()) throw remote.errorFor(response)

      // The header is read before the body, so Opened can carry the backend before any token
      // arrives.
      val backend = backendOf(response)
      send(RemoteChatEvent.Opened(backend))

      val text = StringBuilder()
      var finishReason: String? = null

      // Read the live channel rather than buffering the whole body.
      SseParser(response.bodyAsChannel()).parseEvents().takeWhile { event ->
        val data = event.data.trim()
        // [DONE] ends the stream; blank frames are skipped
        if (data == DONE) {
          // Returning false stops takeWhile, so frames after [DONE] are never read, and the
          // Completed event below is still sent.
          false
        } else {
          if (data.isNotEmpty()) {
            val chunk = parseObject(data, CHAT_PATH)

            // An error object inside a successful stream is thrown as a remote error
            if (chunk["error"] is JsonObject) {
              // The status here is a 2xx one, so the thrown error is built from that status and
              // the frame's JSON rather than from an error status.
              throw RemoteErrors.fromBody(response.status, data, remote.base)
            }
            // Only the first choice is read; any further choices in a chunk are ignored.
            val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
            val delta = choice?.get("delta") as? JsonObject

            // Empty tokens are neither appended nor emitted, so the Completed text always equals
            // the concatenation of the Delta tokens.
            delta?.stringOrNull("content")?.let { token ->
              if (token.isNotEmpty()) {
                text.append(token)
                send(RemoteChatEvent.Delta(token))
              }
            }
            // Any frame may carry finish_reason; the last one seen wins, and frames without it
            // keep the earlier value.
            choice?.stringOrNull("finish_reason")?.let { finishReason = it }
          }
          true
        }
      }.collect { }

      // This is also reached when the channel closes without [DONE], so a truncated stream still
      // ends with Completed holding whatever text arrived.
      send(RemoteChatEvent.Completed(
        text = text.toString(),
        backend = backend,
        finishReason = finishReason,
      ))
    }
  }

  /**
   * One non-streamed completion: `POST /v1/chat/completions` with
   * `stream=false`.
   */
  suspend fun chatOnce(request: RemoteChatRequest): RemoteChatResult =
    remote.exchange(timeoutMillis = requestTimeoutMillis, configure = {
      method = HttpMethod.Post
      url(remote.url(CHAT_PATH))
      accept(ContentType.Application.Json)
      setBody(TextContent(body(request, stream = false).toString(), ContentType.Application.Json))
    }) { response ->
      val text = response.bodyAsText()
      // The body is read before the status check so the thrown error can carry the server's error
      // text.
      if (!response.status.isSuccess()) throw RemoteErrors.fromBody(response.status, text, remote.base)

      val root = parseObject(text, CHAT_PATH)
      val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
        ?: throw protocolError("/v1/chat/completions answered without choices")
      val message = choice["message"] as? JsonObject

      // A missing message or content gives an empty text rather than an error; only missing
      // choices throws.
      RemoteChatResult(
        text = message?.stringOrNull("content") ?: "",
        backend = backendOf(response),
        finishReason = choice.stringOrNull("finish_reason"),
        model = root.stringOrNull("model"),
      )
    }

  /**
   * The `/v1/completions` route, for a raw text continuation rather than a
   * chat-shaped reply.
   */
  suspend fun complete(model: String, prompt: String, maxTokens: Int? = null): RemoteChatResult =
    remote.exchange(timeoutMillis = requestTimeoutMillis, configure = {
      method = HttpMethod.Post
      url(remote.url(COMPLETIONS_PATH))
      accept(ContentType.Application.Json)
      setBody(
        TextContent(
          buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            maxTokens?.let { put("max_tokens", it) }
          }.toString(),
          ContentType.Application.Json,
        ),
      )
    }) { response ->
      val text = response.bodyAsText()
      if (!response.status.isSuccess()) throw RemoteErrors.fromBody(response.status, text, remote.base)

      val root = parseObject(text, COMPLETIONS_PATH)
      val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
        ?: throw protocolError("$COMPLETIONS_PATH answered without choices")

      RemoteChatResult(
        text = choice.stringOrNull("text") ?: "",
        backend = backendOf(response),
        finishReason = choice.stringOrNull("finish_reason"),
        model = root.stringOrNull("model"),
      )
    }

  /** `POST /v1/models/{id}/load` — make a model resident. */
  suspend fun load(modelId: String): JsonObject =
    parseObjectOrEmpty(request(HttpMethod.Post, "/v1/models/${RemoteHttp.segment(modelId)}/load", body = "{}"))

  /** `POST /v1/models/{id}/unload` — evict a model. */
  suspend fun unload(modelId: String): JsonObject =
    parseObjectOrEmpty(request(HttpMethod.Post, "/v1/models/${RemoteHttp.segment(modelId)}/unload", body = "{}"))

  // ── internals ────────────────────────────────────────────────────────────

  private suspend fun request(method: HttpMethod, path: String, body: String?): String =
    remote.exchange(timeoutMillis = requestTimeoutMillis, configure = {
      this.method = method
      url(remote.url(path))
      accept(ContentType.Application.Json)
      if (body != null) setBody(TextContent(body, ContentType.Application.Json))
    }) { response ->
      val text = response.bodyAsText()
      if (!response.status.isSuccess()) throw RemoteErrors.fromBody(response.status, text, remote.base)
      text
    }

  /** The OpenAI-shaped wire body both the streamed and non-streamed calls send. */
  private fun body(request: RemoteChatRequest, stream: Boolean): JsonObject = buildJsonObject {
    put("model", request.model)
    put("messages", buildJsonArray {
      request.messages.forEach { turn ->
        add(buildJsonObject {
          put("role", turn.role)
          put("content", turn.content)
        })
      }
    })
    put("stream", stream)
    // Optional fields left null are omitted from the body rather than sent as JSON null.
    request.maxTokens?.let { put("max_tokens", it) }
    request.temperature?.let { put("temperature", it) }
    request.stop?.let { stops -> put("stop", buildJsonArray { stops.forEach { add(JsonPrimitive(it)) } }) }
  }

  private fun parseObject(text: String, what: String): JsonObject {
    // Malformed JSON and valid JSON that is not an object both end as the same non-retryable
    // protocol error.
    val element = runCatching { trainingJson.parseToJsonElement(text) }.getOrNull()
    return element as? JsonObject
      ?: throw protocolError("$what answered something that is not a JSON object")
  }

  private fun parseObjectOrEmpty(text: String): JsonObject {
    // A blank or unparseable body gives an empty object, so load and unload never fail on body
    // shape; a non-2xx status still throws inside request.
    if (text.isBlank()) return JsonObject(emptyMap())
    return runCatching { trainingJson.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: JsonObject(emptyMap())
  }

  private fun protocolError(message: String): TrainingException =
    TrainingException(
      code = "remote_protocol_error",
      message = "$message ($endpoint)",
      hint = FailureCodes.remedy("remote_protocol_error"),
      retryable = false,
    )

  /**
   * Numbers, JSON null, arrays and objects all give null here, so a non-string content becomes an
   * empty text in the results.
   */
  private fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

  companion object {
    const val CHAT_PATH = "/v1/chat/completions"
    const val COMPLETIONS_PATH = "/v1/completions"

    /** The sentinel that ends the stream. */
    private const val DONE = "[DONE]"

    /** The response header naming the backend that served the request. */
    const val BACKEND_HEADER = "x-seldaro-backend"

    /** The echoed backend, if the answer carried one. */
    internal fun backendOf(response: HttpResponse): String? = response.headers[BACKEND_HEADER]
  }
}
