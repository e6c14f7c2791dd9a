package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.trainingJson
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Translates the training module's JSON error contract
 * `{"error": {"code","message","retryable","hint","issues"?}}` into a
 * [TrainingException].
 *
 * Deliberately tolerant: the body may not be our envelope at all (an ingress
 * 502, a proxy HTML page, a gateway timeout). Every element is optional and a
 * non-JSON body degrades to an `http_<status>` code with the body excerpt as
 * the message — never a parse crash that would mask the real failure.
 */
object RemoteErrors {

    /** Body excerpt cap. */
    private const val MAX_EXCERPT = 300

    /** [notFoundCode] names a 404 whose body carries no code of its own. */
    fun fromBody(status: HttpStatusCode, body: String, base: String, notFoundCode: String? = null): TrainingException {
        // A parse failure or a non-object top level yields a null envelope, so every lookup below
        // falls back rather than throwing.
        val envelope = runCatching { trainingJson.parseToJsonElement(body) }.getOrNull() as? JsonObject
        val errorElement: JsonElement? = envelope?.get("error")
        val error = errorElement as? JsonObject

        val code = error.str("code")
            ?: when (status.value) {
                HttpStatusCode.Unauthorized.value -> "not_authenticated"
                HttpStatusCode.ServiceUnavailable.value -> "training_unavailable"
                HttpStatusCode.NotFound.value -> notFoundCode ?: "http_${status.value}"
                else -> "http_${status.value}"
            }

        // "error" may also be a bare string carrying the message itself.
        val message = error.str("message")
            ?: (errorElement as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: body.trim().take(MAX_EXCERPT).ifBlank {
                "$base answered ${status.value} ${status.description}"
            }

        // The body's flag wins only if its content is exactly "true" or "false", so a quoted
        // "true" counts too. Otherwise a known code decides, and failing that, any 5xx is treated
        // as retryable.
        val retryable = (error?.get("retryable") as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
            ?: FailureCodes.ALL[code]?.retryable(false)
            ?: (status.value >= 500)

        // For a known code its remedy is used, so the 404 upgrade hint applies only to unknown
        // codes.
        val hint = error.str("hint")
            ?: FailureCodes.ALL[code].let { info ->
                if (info != null) {
                    info.remedy
                } else {
                    when (status) {
                        HttpStatusCode.NotFound ->
                            "the target may run a Seldaro AI without training support; upgrade it"
                        else -> null
                    }
                }
            }

        val issues = (error?.get("issues") as? JsonArray)?.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Issues without a string code are dropped. Other fields default, with the code reused
            // as the message.
            val issueCode = obj.str("code") ?: return@mapNotNull null
            SpecIssue(
                path = obj.str("path") ?: "",
                code = issueCode,
                severity = IssueSeverity.fromWire(obj.str("severity")) ?: IssueSeverity.ERROR,
                message = obj.str("message") ?: issueCode,
                hint = obj.str("hint"),
            )
        }.orEmpty()

        return TrainingException(code, message, hint, retryable, issues, status.value)
    }

    /**
     * Only string primitives count, so a number, boolean or null under the key reads as absent.
     */
    private fun JsonObject?.str(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
}
