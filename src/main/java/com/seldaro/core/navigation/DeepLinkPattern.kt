package com.seldaro.core.navigation

/**
 * A single deep-link route mapping a URL template to a [TypeSafeRoute].
 *
 * @property template URL template, e.g. `"/item/{id}"`. Must start with `/`.
 *   Placeholders are wrapped in `{}`.
 * @property parse Builder: given extracted URL params, return the
 *   matching [TypeSafeRoute], or null when the params fail validation (e.g.
 *   `id` doesn't match an allowlist, numeric parse fails).
 * @property serialize Inverse mapping. Given a [TypeSafeRoute], return the
 *   URL string for this route, or null if this pattern can't handle it.
 *   Defaults to always returning null; [of] builds it from the template and
 *   a params mapping.
 */
data class DeepLinkPattern(
    val template: String,
    val parse: (params: Map<String, String>) -> TypeSafeRoute?,
    val serialize: (route: TypeSafeRoute) -> String? = { null },
) {

    /**
     * Split the template into path-segment tokens so [matchPath] can walk a
     * URL path segment-by-segment. Leading and trailing `/` are dropped, so
     * `/item/{id}` produces `["item", "{id}"]`.
     */
    private val pathSegments: List<String> = run {
        require(template.startsWith("/")) {
            "DeepLinkPattern.template must start with '/', got '$template'"
        }
        template.trim('/').split('/').filter { it.isNotEmpty() }
    }

    /**
     * Does the given path match this pattern's template? On match, return a
     * map of captured placeholder-name → segment-value. On miss, null.
     *
     * Query string is NOT part of the path — strip it before calling.
     */
    fun matchPath(path: String): Map<String, String>? {
        val incomingSegments = path.trim('/').split('/').filter { it.isNotEmpty() }
        if (incomingSegments.size != pathSegments.size) return null
        val out = mutableMapOf<String, String>()
        pathSegments.forEachIndexed { i, tmpl ->
            val incoming = incomingSegments[i]
            if (tmpl.startsWith("{") && tmpl.endsWith("}")) {
                out[tmpl.substring(1, tmpl.length - 1).removeSuffix("?")] =
                    decodeUriComponent(incoming)
            } else if (tmpl != incoming) {
                // Not a placeholder and the literal segment doesn't match —
                // no match.
                return null
            }
        }
        return out
    }

    /**
     * Build a path (with query string) from this pattern's template and the
     * given parameter map. Placeholder params are path-substituted; every
     * remaining param is appended as a `?k=v&...` query string.
     */
    fun buildPath(params: Map<String, String>): String? =
        buildPath(template, params)

    companion object {
        private const val HEX = "0123456789ABCDEF"

        /**
         * Ergonomic constructor that auto-generates [serialize] from the
         * template and the params returned by [toParams].
         */
        fun of(
            template: String,
            parse: (Map<String, String>) -> TypeSafeRoute?,
            toParams: (TypeSafeRoute) -> Map<String, String>?,
        ): DeepLinkPattern = DeepLinkPattern(
            template = template,
            parse = parse,
            serialize = { route -> toParams(route)?.let { buildPath(template, it) } },
        )

        /**
         * Substitute every `{placeholder}` in [template] with the matching
         * URL-encoded value from [params], and append any leftover params as
         * a query string sorted by key. Returns null if any placeholder has
         * no value.
         */
        fun buildPath(template: String, params: Map<String, String>): String? {
            val consumed = mutableSetOf<String>()
            val segments = template.trim('/').split('/').filter { it.isNotEmpty() }
            val builtSegments = segments.map { segment ->
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    val key = segment.substring(1, segment.length - 1).removeSuffix("?")
                    val value = params[key] ?: return null
                    consumed += key
                    encodeUriComponent(value)
                } else {
                    segment
                }
            }
            val leftover = params.filterKeys { it !in consumed }
            val query = if (leftover.isEmpty()) ""
            else leftover.toList()
                .sortedBy { it.first }
                .joinToString("&") { (k, v) ->
                    "${encodeUriComponent(k)}=${encodeUriComponent(v)}"
                }
            val base = "/" + builtSegments.joinToString("/")
            return if (query.isEmpty()) base else "$base?$query"
        }

        /**
         * Minimal percent-encoding of the UTF-8 bytes of [value]. ASCII
         * letters and digits are kept; every other byte is percent-encoded.
         */
        fun encodeUriComponent(value: String): String {
            val sb = StringBuilder()
            for (b in value.encodeToByteArray()) {
                val ci = b.toInt().toChar()
                val keep = (ci.isLetterOrDigit() && ci.code < 128) || ci in ""
                if (keep) {
                    sb.append(ci)
                } else {
                    val high = (b.toInt() and 0xFF) shr 4
                    val low = b.toInt() and 0x0F
                    sb.append('%').append(HEX[high]).append(HEX[low])
                }
            }
            return sb.toString()
        }

        fun decodeUriComponent(value: String): String {
            if ('%' !in value) return value
            val sb = StringBuilder()
            var i = 0
            val bytes = mutableListOf<Byte>()
            while (i < value.length) {
                val c = value[i]
                if (c == '%' && i + 2 < value.length) {
                    val high = value.getOrNull(i + 1)?.digitToIntOrNull(16)
                    val low = value.getOrNull(i + 2)?.digitToIntOrNull(16)
                    if (high != null && low != null) {
                        bytes += ((high shl 4) or low).toByte()
                        i += 3
                        continue
                    }
                }
                // Flush accumulated bytes as UTF-8 before appending the
                // literal character.
                if (bytes.isNotEmpty()) {
                    sb.append(bytes.toByteArray().decodeToString()); bytes.clear()
                }
                sb.append(c)
                i++
            }
            if (bytes.isNotEmpty()) sb.append(bytes.toByteArray().decodeToString())
            return sb.toString()
        }
    }
}
