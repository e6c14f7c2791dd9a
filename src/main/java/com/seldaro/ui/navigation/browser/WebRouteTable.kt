package com.seldaro.ui.navigation.browser

import androidx.navigation.NavBackStackEntry
import com.seldaro.core.navigation.DeepLinkPattern
import com.seldaro.core.navigation.DeepLinkRegistry

/**
 * Resolved, per-app routing table produced by [webRouteTable]. Holds an immutable list of [Entry]
 * records (one per registered destination) and translates between back-stack entries and URLs,
 * and between URLs and [WebNavTarget]s.
 */
class WebRouteTable internal constructor(
    /** Normalized base path like `"/app"` (leading slash, no trailing slash). */
    val basePath: String,
    private val entries: List<Entry>,
    private val useDeepLinkRegistry: Boolean,
) {

    /** One registered destination: its URL template plus type-erased callbacks. */
    class Entry(
        val template: String,
        val matches: (NavBackStackEntry) -> Boolean,
        val relativePathFor: (NavBackStackEntry) -> String?,
        val targetFor: (Map<String, String>) -> WebNavTarget?,
    )

    /** The path inside the app (leading slash, no base prefix) for [entry], or `null` if unmapped. */
    internal fun relativePathForEntry(entry: NavBackStackEntry): String? {
        val match = entries.firstOrNull { it.matches(entry) } ?: return null
        return match.relativePathFor(entry)
    }

    /** The full URL path (base + relative) for [entry], or `null` if unmapped. */
    fun pathForEntry(entry: NavBackStackEntry): String? {
        val relative = relativePathForEntry(entry) ?: return null
        return basePath.trimEnd('/') + relative
    }

    /**
     * Resolve a browser URL into a [WebNavTarget], or `null` if nothing matches.
     *
     * @param pathname the full `location.pathname`.
     * @param hash     the full `location.hash` (including the leading `#`).
     */
    fun targetForUrl(pathname: String, hash: String): WebNavTarget? {
        // Hash route first: "#/orders/42" → "/orders/42".
        val fragment = hash.removePrefix("#").substringBefore('#').takeIf { it.isNotBlank() }
        if (fragment != null) {
            targetForRelative(if (fragment.startsWith("/")) fragment else "/$fragment")
                ?.let { return it }
        }

        // Then history-route path under the base.
        val relative = relativeOf(pathname) ?: return null
        return targetForRelative(relative)
    }

    private fun relativeOf(pathname: String): String? {
        val base = basePath.trimEnd('/')
        val path = pathname.substringBefore('#')
        if (!path.startsWith(base)) return null
        val rest = path.removePrefix(base).trim('/')
        val relative = "/$rest"
        return relative.takeIf { it != "/" }
    }

    /** Match a base-relative path (canonical "/x/y" form, optionally followed by a query) to a target. */
    internal fun targetForRelative(relative: String): WebNavTarget? {
        val path = relative.substringBefore('?')
        val query = relative.substringAfter('?', "")

        for (entry in entries) {
            val params = matchTemplate(entry.template, path) ?: continue
            val all = params + parseQuery(query)
            entry.targetFor(all)?.let { return it }
        }
        if (useDeepLinkRegistry) {
            DeepLinkRegistry.parse(relative)?.let { return WebNavTarget.TypedRoute(it) }
        }
        return null
    }

    private fun matchTemplate(template: String, path: String): Map<String, String>? =
        probePattern(template).matchPath(path)

    private fun parseQuery(query: String): Map<String, String> {
        return query.split('&').filter { it.isNotEmpty() }.mapNotNull { pair ->
            val idx = pair.indexOf('=')
            if (idx < 0) return@mapNotNull null
            DeepLinkPattern.decodeUriComponent(pair.substring(0, idx)) to
                    DeepLinkPattern.decodeUriComponent(pair.substring(idx + 1))
        }.toMap()
    }

    internal companion object {
        private val neverRoute: (Map<String, String>) -> Nothing = { error("probe pattern is match-only") }

        /** Throwaway builder used only to compile a template into a match-only [DeepLinkPattern]. */
        internal fun probePattern(template: String): DeepLinkPattern =
            DeepLinkPattern(template, neverRoute)
    }
}
