package com.seldaro.ai.packs

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Core executor for domain-pack tools. One instance serves every active pack;
 * it turns a declared [PackToolSpec] + model-supplied arguments into an HTTP call.
 *
 * ## Contract
 *  - **Headers** — the pack's `auth_header` carrying the API key (when one is
 *    stored), `X-App-ID` and `X-Business-ID` (omitted when blank or absent), and
 *    `X-Request-ID`. When a [Principal] with a trace id is present, that trace id
 *    is prefixed onto the request id.
 *  - **Missing key** — the pack's API key is read from [CredentialStorage] under
 *    the manifest's `credential_key`; if the tool declares a required scope and no
 *    key is stored, the tool fails with an "add a key in Settings" message.
 *  - **Result capped** — responses are truncated at [PACK_RESULT_MAX_CHARS].
 *
 * @param principalProvider resolves the current agent [Principal] per request.
 * @param requestIdFactory mints the per-request id token.
 */
class PackToolExecutor(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = SeldaroConfig.shared().activeServerAddress,
    private val principalProvider: suspend () -> Principal? = { currentPrincipal() },
    private val requestIdFactory: () -> String = ::newPackRequestId,
) {
    /** Execute one pack tool and return its (capped) result text; request failures become error text. */
    suspend fun execute(
        manifest: DomainPackManifest,
        spec: PackToolSpec,
        args: JsonObject,
    ): String {
        // The method name is matched case-insensitively. An unknown method fails before any
        // credential lookup or network call.
        val method = when (spec.method.uppercase()) {
            "GET" -> HttpMethod.Get
            "PUT" -> HttpMethod.Put
            "POST" -> HttpMethod.Post
            "PATCH" -> HttpMethod.Patch
            "DELETE" -> HttpMethod.Delete
            else -> return "Error: pack tool '${spec.name}' declares unsupported method '${spec.method}'"
        }

        // A blank stored key counts as no key. Tools without a required scope then run without the
        // auth header.
        val apiKey = credentialStorage.get(manifest.credentialKey)?.takeIf { it.isNotBlank() }
        // Only tools that declare a required scope need a key; others may run without one.
        val requiresKey = spec.requiredScope != null
        if (apiKey == null && requiresKey) {
            return "Error: no API key configured for the ${manifest.displayName} pack. " +
                "Add one in Settings → Domain Packs → ${manifest.displayName} " +
                "(stored as '${manifest.credentialKey}'). The key must carry the " +
                "${spec.requiredScope} scope for this tool."
        }

        // Resolve the URL: substitute path params (URL-encoded), build the query.
        var path = spec.pathTemplate
        for (p in spec.pathParams) {
            val value = args.packString(p.name)
            if (value.isNullOrBlank()) {
                if (p.required) return "Error: '${p.name}' is required for ${spec.name}"
                continue
            }
            path = path.replace("{${p.name}}", value.encodeURLPathPart())
        }
        // An optional path parameter that was skipped leaves its {name} placeholder behind, so
        // this check rejects the call. Substituted values are percent-encoded, so they cannot add
        // a brace.
        if (path.contains('{')) {
            return "Error: unresolved path parameter(s) in '${spec.pathTemplate}' for ${spec.name}"
        }
        val qParts = mutableListOf<String>()
        for (p in spec.queryParams) {
            val value = args.packString(p.name)
            if (value.isNullOrBlank()) {
                if (p.required) return "Error: '${p.name}' is required for ${spec.name}"
                continue
            }
            qParts += "${p.name.encodeURLParameter()}=${value.encodeURLParameter()}"
        }
        // Only the first missing required body field is reported. The body is still fully built
        // before the check below returns the error.
        var missingRequired: String? = null
        val bodyJson = if (spec.bodyParams.isEmpty()) {
            null
        } else {
            buildJsonObject {
                for (p in spec.bodyParams) {
                    val raw = args[p.name]
                    // JSON null and blank strings count as absent. Objects and arrays always count
                    // as present, even when empty.
                    val isPresent = when (raw) {
                        null -> false
                        is JsonPrimitive -> !raw.contentOrNull.isNullOrBlank()
                        else -> true
                    }
                    if (isPresent) {
                        // isPresent is true only when raw is non-null.
                        put(p.name, raw!!)
                    } else if (p.required && missingRequired == null) {
                        missingRequired = p.name
                    }
                }
            }
        }
        if (missingRequired != null) return "Error: '$missingRequired' is required for ${spec.name}"

        val query = if (qParts.isEmpty()) "" else "?" + qParts.joinToString("&")
        // The parts are joined without separators, so baseUrlKey and the path template must carry
        // their own slashes.
        val url = "$baseUrl${manifest.baseUrlKey}$path$query"

        // Request id, prefixed with the principal's trace id when one is set.
        val principal = principalProvider()
        // A trace id "t1" gives "t1-" plus a fresh token, such as "t1-3fa9c0d17b2e8a45". A blank
        // or missing trace id gives the bare token.
        val requestId = principal?.traceId?.takeIf { it.isNotBlank() }
            ?.let { "$it-${requestIdFactory()}" }
            ?: requestIdFactory()

        return try {
            val builder = HttpRequestBuilder().apply {
                url(url)
                this.method = method
                if (apiKey != null) {
                    header(manifest.authHeader, apiKey)
                }
                principal?.appId?.takeIf { it.isNotBlank() }?.let { header(HEADER_APP_ID, it) }
                principal?.businessId?.takeIf { it.isNotBlank() }?.let {
                    header(HEADER_BUSINESS_ID, it)
                }
                header(HEADER_REQUEST_ID, requestId)
                if (bodyJson != null) {
                    contentType(ContentType.Application.Json)
                    setBody(bodyJson.toString())
                }
            }
            val response: HttpResponse = httpClient.request(builder)
            val text = response.bodyAsText()
            // A 25,000-char body keeps its first 20,000 chars plus the marker, so the result can
            // run slightly past the cap.
            val clipped = if (text.length > PACK_RESULT_MAX_CHARS) {
                text.take(PACK_RESULT_MAX_CHARS) +
                    "\n... [truncated at $PACK_RESULT_MAX_CHARS characters]"
            } else {
                text
            }
            buildString {
                // This status line leaves out baseUrl and the query string.
                append("HTTP ${response.status.value} ${method.value} ${manifest.baseUrlKey}$path\n")
                // Non-2xx responses still return their body, with an error line added so the model
                // sees both.
                if (!response.status.isSuccessHttp()) {
                    append("Error: gateway returned ${response.status.value}\n")
                }
                append(clipped)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "Pack tool '${spec.name}' request failed: ${e.message}")
            // Exceptions without a message fall back to the class name, so the detail is never
            // empty.
            val detail = e.message ?: e::class.simpleName
            "Error: pack tool '${spec.name}' request failed: $detail"
        }
    }
}

/** Bound on pack-tool result size fed back into the model (chars). */
const val PACK_RESULT_MAX_CHARS: Int = 20_000

const val HEADER_APP_ID: String = "X-App-ID"
const val HEADER_BUSINESS_ID: String = "X-Business-ID"
const val HEADER_REQUEST_ID: String = "X-Request-ID"

private const val REQUEST_ID_ALPHABET = "0123456789abcdef"
private const val TAG = "PackToolExecutor"

/** True for 2xx statuses. */
private fun HttpStatusCode.isSuccessHttp(): Boolean = value in 200..299

/** 16-char lowercase hex request-id token. */
fun newPackRequestId(): String {
    // Each of the 16 characters is drawn independently from 16 hex digits.
    return buildString(16) { repeat(16) { append(REQUEST_ID_ALPHABET[Random.nextInt(16)]) } }
}

/** Reads a primitive argument's content by name; absent or non-primitive values give null. */
private fun JsonObject.packString(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Materialize every tool a manifest declares into an executable descriptor
 * backed by [executor] (new list per call, same element order).
 */
fun DomainPackManifest.materialize(
    executor: PackToolExecutor,
): List<MaterializedPackTool> =
    tools.map { spec ->
        MaterializedPackTool(manifest = this, spec = spec, executor = executor)
    }
