package com.seldaro.ai.workspace

import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.normalizePath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the currently-open project for the app: a project is either open (a
 * non-blank path) or closed (null).
 *
 * Persists via [Settings] so the open project survives an app restart; only the
 * last path is kept.
 */
class WorkspaceState(private val settings: Settings) {

    /**
     * A blank stored value is read as "closed", so a start-up with a whitespace-only entry has no
     * active project.
     */
    private val _activeProjectPath =
        MutableStateFlow<String?>(settings.getStringOrNull(KEY)?.takeIf { it.isNotBlank() })
    val activeProjectPath: StateFlow<String?> = _activeProjectPath.asStateFlow()

    // One-shot "please reveal this file in the tree" request. A plain holder, not a
    // SharedFlow, so the request survives until it is consumed via
    // [consumeRevealRequest].
    private val _revealFileRequest = MutableStateFlow<String?>(null)
    val revealFileRequest: StateFlow<String?> = _revealFileRequest.asStateFlow()

    /** Make [path] the active project for the whole app. */
    fun openProject(path: String) {
        // Trimming first means a whitespace-only path is rejected, so a blank path is never stored
        // or published.
        val trimmed = path.trim()
        if (trimmed.isBlank()) return
        _activeProjectPath.value = trimmed
        settings.putString(KEY, trimmed)
    }

    /** Close the active project. */
    fun clear() {
        _activeProjectPath.value = null
        // The key is removed rather than blanked, so the next launch starts with no project.
        settings.remove(KEY)
    }

    /**
     * Ask the workspace file tree to expand and highlight the file at [path].
     * No-ops on a blank path. The tree consumes it via [consumeRevealRequest].
     */
    fun requestRevealFile(path: String) {
        val trimmed = path.trim()
        if (trimmed.isBlank()) return
        // A later request replaces any one not yet consumed; only the latest is kept.
        _revealFileRequest.value = trimmed
    }

    /** Clear the pending reveal request once the tree has expanded to it. */
    fun consumeRevealRequest() {
        _revealFileRequest.value = null
    }

    companion object {
        private const val KEY = "workspace_active_project_path"

        // ── Pure helpers ────────────────────────────────────────────────────
        // Pure string functions over a caller-supplied root list.

        /**
         * Canonical form for prefix comparison: trimmed, normalized via
         * [normalizePath], no trailing separator. Empty for a null or blank input.
         */
        private fun comparable(raw: String?): String {
            val p = raw?.trim().orEmpty()
            if (p.isEmpty()) return ""
            // Trailing slashes are dropped so "/a/" and "/a" compare equal. A root made only of
            // slashes becomes empty and never matches.
            return normalizePath(p).trimEnd('/')
        }

        /**
         * Display name for [path] — the final path component. Null for a blank path.
         */
        fun displayName(path: String?): String? =
            comparable(path).substringAfterLast('/').ifBlank { null }

        /**
         * The candidate root that owns [activePath] — a root equal to it or one it lives
         * under. Returns null when [activePath] is blank or sits outside every root. When
         * roots nest the **deepest** (longest) match wins.
         */
        fun <T> ownerRoot(activePath: String?, candidates: List<T>, pathOf: (T) -> String): T? {
            val active = comparable(activePath)
            if (active.isEmpty()) return null
            return candidates
                .filter { option ->
                    val root = comparable(pathOf(option))
                    // The "/" suffix keeps siblings apart: root "/a" owns "/a/b" but not "/ab". Of
                    // roots "/a" and "/a/b", "/a/b/c" belongs to "/a/b", the longer one.
                    root.isNotEmpty() && (active == root || active.startsWith("$root/"))
                }
                .maxByOrNull { comparable(pathOf(it)).length }
        }
    }
}
