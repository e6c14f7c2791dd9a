package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * [EmbeddingProvider] backed by an Ollama server running `nomic-embed-text`.
 *
 * Endpoint:
 * - Base URL     `ollama_base_url` credential, defaulting to `http://localhost:11434`.
 * - Health probe `GET <baseUrl>/api/tags`
 * - Embeddings   `POST <baseUrl>/api/embed` with body
 *                `{"model":"nomic-embed-text","input":["...","..."]}` returns
 *                `{"embeddings":[[...],[...]]}` — one vector per input, positional.
 */
class OllamaEmbeddingProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : EmbeddingProvider {

    override val id: String = "ollama"
    override val model: String = "ollama/$EMBED_MODEL"

    /**
     * Ollama's `dimensions` request parameter is never sent, so this provider
     * always returns nomic-embed-text's native output size ([NOMIC_DIMS]).
     */
    override val dims: Int = NOMIC_DIMS

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read on every access, so a changed `ollama_base_url` credential takes effect on the next
     * request.
     */
    private val baseUrl: String
        get() = credentialStorage.get("ollama_base_url") ?: "http://localhost:11434"

    /**
     * Short-timeout `GET /api/tags` probe; `false` if the server is unreachable,
     * slow, or else responds healthily but does not list [EMBED_MODEL] under a
     * `models[].name` entry (either exactly, or with a `:tag` suffix).
     */
    override suspend fun isAvailable(): Boolean = try {
        // A timeout yields null, which the elvis below turns into `false`.
        withTimeoutOrNull(PROBE_TIMEOUT_MS) {
            val statement = httpClient.prepareRequest {
                url("${baseUrl}/api/tags")
                method = HttpMethod.Get
            }
            val response = statement.execute()
            if (response.status.value != 200) return@withTimeoutOrNull false
            val body = json.parseToJsonElement(response.bodyAsText()).jsonObject
            val models = body["models"]?.jsonArray ?: return@withTimeoutOrNull false
            models.any {
                val name = it.jsonObject["name"]?.jsonPrimitive?.content
                // Accepts the bare name or a tagged variant such as `nomic-embed-text:latest`;
                // requiring the colon keeps differently named models that merely share this prefix
                // from counting as present.
                name == EMBED_MODEL || name?.startsWith("$EMBED_MODEL:") == true
            }
        } ?: false
    } catch (e: Exception) {
        // Network, parse and shape errors all read as unavailable rather than propagating.
        false
    }

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // An empty batch never reaches the server and yields an empty list.
        if (texts.isEmpty()) return emptyList()
        val body = buildJsonObject {
            put("model", EMBED_MODEL)
            putJsonArray("input") { texts.forEach { add(it) } }
            // No "dimensions" param — nomic-embed-text's native 768.
        }.toString()
        val response = httpClient.prepareRequest {
            method = HttpMethod.Post
            url("${baseUrl}/api/embed")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.execute()
        if (response.status.value != 200) {
            // Reading the error body may itself fail; that failure is swallowed so the HTTP status
            // still reaches the caller, with at most 200 characters of detail.
            val detail = try { response.bodyAsText().take(200) } catch (e: Throwable) { null }
            error("Ollama /api/embed returned HTTP ${response.status.value}${detail?.let { ": $it" } ?: ""}")
        }
        val responseBody = json.parseToJsonElement(response.bodyAsText()).jsonObject
        val embeddings = responseBody["embeddings"]?.jsonArray
            ?: error("Ollama /api/embed response is missing 'embeddings'")
        // Vectors are matched to inputs by position only, so a count mismatch would pair texts
        // with the wrong vectors; failing here is the only guard.
        check(embeddings.size == texts.size) {
            "Ollama /api/embed returned ${embeddings.size} vectors for ${texts.size} inputs"
        }
        return embeddings.map { element ->
            val array = element.jsonArray
            FloatArray(array.size) { i ->
                array[i].jsonPrimitive.floatOrNull
                    ?: error("Ollama /api/embed returned a non-numeric vector component")
            }
        }
    }

    private companion object {
        const val EMBED_MODEL = "nomic-embed-text"
        const val NOMIC_DIMS = 768

        /** Timeout for the `/api/tags` availability probe. */
        const val PROBE_TIMEOUT_MS = 3000L
    }
}
