/*
 * Turns a batch of strings into float vectors by posting them to one of two embedding endpoints
 * chosen from stored credentials. A non-blank OpenAI key takes precedence; otherwise the stored
 * access token goes to the gateway with an extra app header. Credentials are reread from
 * CredentialStorage on every call to model, isAvailable and embed, so saving or removing a key
 * between calls changes the next request and the reported model. Each response must be HTTP 200
 * with one numeric row per input, and rows are reordered by their index before return.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Calls a hosted embeddings endpoint:
 *
 *  - If an OpenAI key is configured -> OpenAI `text-embedding-3-small` (1536 dims),
 *    called directly at api.openai.com with the key from [credentialStorage]
 *    (Bearer auth).
 *  - Else signed in (access token) -> POST to the gateway's `/api/embeddings`
 *    with `Authorization: Bearer <token>` + an `X-App-ID` header, using the
 *    request shape `{ "input": [...] }` and the
 *    `{ "data": [ { "embedding": [...], "index": n } ] }` response.
 *  - Else not available -> [embed] throws.
 */
class HostedEmbeddingProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : EmbeddingProvider {

    override val id = "hosted"
    /**
     * Fixed at 1536 on both paths; the vectors actually returned are sized from the response and
     * not checked against this value.
     */
    override val dims = OPENAI_DIMS
    override val model: String
        get() = if (!openAiKey().isNullOrBlank()) "openai/$OPENAI_MODEL" else "seldaro/gateway"

    private val json = Json { ignoreUnknownKeys = true }

    private fun openAiKey(): String? = credentialStorage.get("openai_api_key")

    private fun accessToken(): String? = credentialStorage.get("access_token")

    /**
     * True when either credential is non-blank, matching the branch embed takes.
     */
    override suspend fun isAvailable(): Boolean =
        !openAiKey().isNullOrBlank() || !accessToken().isNullOrBlank()

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // An empty batch returns at once, with no credential lookup and no request.
        if (texts.isEmpty()) return emptyList()

        // Decide the endpoint + auth.
        val cloudKey = openAiKey()?.takeIf { it.isNotBlank() }
        val endpoint: String
        val bearer: String
        val body: String
        if (cloudKey != null) {
            endpoint = "$OPENAI_BASE/embeddings"
            bearer = cloudKey
            body = buildJsonObject {
                put("model", OPENAI_MODEL)
                put("input", buildJsonArray { texts.forEach { add(it) } })
            }.toString()
        } else {
            // The token is used as stored; only a null token reaches this error.
            val token = accessToken()
                ?: error("HostedEmbeddingProvider: no openai_api_key and no access_token")
            endpoint = "https://api.service.example/api/embeddings"
            bearer = token
            body = buildJsonObject {
                put("input", buildJsonArray { texts.forEach { add(it) } })
            }.toString()
        }

        val response = httpClient.request {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            bearerAuth(bearer)
            // Only the gateway path sends the app header; the direct OpenAI request carries just
            // the bearer key.
            if (cloudKey == null) header("X-App-ID", APP_ID)
            setBody(body)
        }
        // Any status other than exactly 200 fails, including other 2xx codes. Reading the error
        // body is wrapped so that a read failure still reports the status, and at most 200
        // characters of the body are kept.
        if (response.status.value != 200) {
            val errorBody = runCatching { response.bodyAsText() }.getOrNull()
            error("Hosted embeddings returned HTTP ${response.status.value}" +
                    (errorBody?.let { ": ${it.take(200)}" } ?: ""))
        }

        val text = response.bodyAsText()
        val root = json.parseToJsonElement(text).jsonObject
        val data = root["data"]?.jsonArray
            ?: error("Hosted embeddings response is missing 'data'")
        // For example, three inputs answered with two rows throw here before any vector is built.
        if (data.size != texts.size) {
            error("Hosted embeddings returned ${data.size} vectors for ${texts.size} inputs")
        }
        // data[i] = {"embedding":[...], "index": n} — sort by index so the output
        // order always matches the input order.
        val vectors = data.sortedBy { it.jsonObject["index"]?.jsonPrimitive?.intOrNull ?: 0 }
        // A row with no index sorts as 0, so with rows [index 1, no index] the second row comes
        // first; each embedding array becomes a FloatArray of its own length.
        return vectors.map { elem ->
            val arr = elem.jsonObject["embedding"]?.jsonArray
                ?: error("Hosted embeddings row is missing 'embedding'")
            FloatArray(arr.size) { i -> arr[i].jsonPrimitive.floatOrNull ?: error("Hosted embeddings returned a non-numeric vector component") }
        }
    }

    private companion object {
        const val OPENAI_BASE = "https://api.openai.com/v1"
        const val OPENAI_MODEL = "text-embedding-3-small"
        const val OPENAI_DIMS = 1536
        const val APP_ID = "YOUR_APP_ID"
    }
}
