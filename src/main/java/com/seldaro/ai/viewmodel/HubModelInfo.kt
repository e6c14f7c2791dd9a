package com.seldaro.ai.viewmodel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A resolved HUB MODEL.
 *
 * The base-model identity is the `{repo, sha}` pair — the 40-hex `sha` is the requested
 * revision, resolved from the repo's metadata.
 *
 * @property repo the resolved `owner/name`.
 * @property sha the immutable 40-hex commit.
 * @property gated the repo declares usage conditions.
 * @property license the `cardData.license` it declared, null when it declared none.
 */
public data class HubModelInfo(
  val repo: String,
  val sha: String,
  val gated: Boolean,
  val license: String?,
) {
  companion object {
    /** Hugging Face's models API root. */
    public const val API: String = "https://huggingface.co/api/models"

    /**
     * Exactly one slash, and each side must start with a letter or digit, so "owner/name" passes
     * but "/name" and "a/b/c" do not.
     */
    private val REPO = Regex("[A-Za-z0-9][A-Za-z0-9._-]*/[A-Za-z0-9][A-Za-z0-9._-]*")
    private val HEX40 = Regex("[0-9a-f]{40}")
    private val lenient = Json { ignoreUnknownKeys = true }

    /** Whether [value] is a plausible Hub repo id. */
    public fun isRepo(value: String): Boolean = REPO.matches(value.trim())

    /**
     * The model-card URL for [repo] at [revision]. A blank or missing revision resolves
     * to `main`.
     */
    public fun url(repo: String, revision: String?): String {
      val rev = revision?.trim()?.takeIf { it.isNotBlank() } ?: "main"
      return "$API/${repo.trim()}/revision/${encode(rev)}"
    }

    /**
     * Interpret a model-card response for [repo], or null when it carries no usable `sha`.
     *
     * The [repo] comes from the request, never the response, so a response naming some other
     * repo cannot change which repo the `{repo, sha}` pair records.
     */
    public fun parse(repo: String, body: String): HubModelInfo? {
      // Malformed JSON, or a body that is not an object, yields null instead of throwing.
      val root = runCatching { lenient.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return null
      // Only a string sha counts. It is lowercased first, so uppercase hex passes and is stored
      // lowercase.
      val sha = (root["sha"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()
      if (sha == null || !HEX40.matches(sha)) return null
      // "auto" or true makes the repo gated; absent, null, blank, "false" or false leave it
      // ungated.
      val gated = when (val g = root["gated"]) {
        null, JsonNull -> false
        is JsonPrimitive -> if (g.isString) g.content.isNotBlank() && g.content != "false" else g.content == "true"
        else -> true // any declaration at all is a declaration of terms
      }
      // A license that is not a string, such as a list, is recorded as null.
      val license = (root["cardData"] as? JsonObject)?.get("license")
        ?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
      return HubModelInfo(repo.trim(), sha, gated, license)
    }

    /**
     * Anything other than letters, digits and "-._~" is percent-escaped, so "a/b" becomes "a%2Fb"
     * and stays one path segment.
     */
    private fun encode(value: String): String = buildString {
      for (c in value) {
        if (c.isLetterOrDigit() || c in "-._~") append(c) else append("%${c.code.toString(16).uppercase().padStart(2, '0')}")
      }
    }
  }
}
