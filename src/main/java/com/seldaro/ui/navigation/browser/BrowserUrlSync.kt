package com.seldaro.ui.navigation.browser

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph

/**
 * Framework-independent sync between a Navigation-Compose back stack and the
 * browser URL via [BrowserHistoryAdapter].
 */
internal class BrowserUrlSync(
    private val table: WebRouteTable,
    private val adapter: BrowserHistoryAdapter,
    private val navigateTo: (WebNavTarget) -> Unit,
    private val popBackStack: (Int) -> Unit,
) {
    /** Tokens of the last stack reflected into the browser. */
    private var lastTokens: List<String> = emptyList()

    /** Reflect an in-app stack change into the URL. */
    fun onStackChanged(entries: List<NavBackStackEntry>) {
        // Graph entries are skipped so only destinations become tokens.
        val tokens = entries.filter { it.destination !is NavGraph }.map { entry ->
            // Entries without a web path are kept as opaque route tokens.
            table.relativePathForEntry(entry) ?: "$OPAQUE_PREFIX${entry.destination.route ?: "?"}"
        }

        // Recorded before the early returns, so onPopState diffs against the real stack even when
        // the URL is left untouched.
        lastTokens = tokens
        if (tokens.isEmpty()) return

        val stateToken = tokens.joinToString(SEPARATOR)
        val prevState = adapter.state()
        // Matching state means the browser already shows this stack, for example after a popstate
        // was applied, so no entry is added.
        if (stateToken == prevState) return

        val lastUrlPath = tokens.last().takeIf { !it.startsWith(OPAQUE_PREFIX) }
        // Opaque entries keep the URL and carry only the state below.
        val url = lastUrlPath?.let { table.basePath.trimEnd('/') + it }

        when {
            prevState == null -> adapter.replaceState(stateToken, url) // no state yet
            else -> {
                val prevTokens = prevState.split(SEPARATOR)
                // Prefix test, e.g. previous [a, b] and new [a, b, c] pushes; new [a, c] replaces.
                if (tokens.size > prevTokens.size && tokens.subList(0, prevTokens.size) == prevTokens) {
                    // New entries appended on top of the previous stack: a forward navigation.
                    adapter.pushState(stateToken, url)
                } else {
                    // Same length, shorter, or diverged: replace the current entry.
                    adapter.replaceState(stateToken, url)
                }
            }
        }
    }

    /**
     * Reconcile a browser popstate with the in-memory stack. With a state, diff it
     * against the last known stack, pop the diverging entries and navigate to the
     * rest; without one, navigate to the target for the current URL.
     */
    fun onPopState() {
        val stateToken = adapter.state()
        if (stateToken == null) {
            val target = table.targetForUrl(adapter.pathname(), adapter.hash().orEmpty())
            if (target != null) navigateTo(target)
            return
        }

        val target = stateToken.split(SEPARATOR)
        val old = lastTokens
        var common = 0
        // Longest shared prefix, e.g. old [a, b, c] and target [a, d] give common 1: pop 2, then
        // navigate to d.
        while (common < old.size && common < target.size && old[common] == target[common]) common++

        val pops = old.size - common
        if (pops > 0) popBackStack(pops)
        target.drop(common).forEach { token ->
            tokenToTarget(token)?.let { navigateTo(it) }
        }
    }

    private fun tokenToTarget(token: String): WebNavTarget? =
        if (token.startsWith(OPAQUE_PREFIX)) {
            // Opaque token: rebuild a string route unless it is unknown or has placeholders.
            token.removePrefix(OPAQUE_PREFIX).takeIf { it != "?" && !it.contains("{") }
                ?.let { WebNavTarget.StringRoute(it) }
        } else {
            // Relative path: resolve through the route table.
            table.targetForRelative(token)
        }

    companion object {
        const val SEPARATOR = "\n"

        // Marks tokens of entries without a web path.
        const val OPAQUE_PREFIX = "~"
    }
}
