package com.seldaro.ai.mcp

/**
 * Path helpers for project root scoping. These helpers are pure string normalization, so they stay multiplatform.
 */
object ProjectPaths {
    /** Normalize a path to forward slashes, trim whitespace, and strip trailing slashes. */
    fun canonical(path: String): String {
        val slashes = path.trim().replace('\\', '/')
        // Backslashes are converted before trimming, so "C:\x\" and "C:/x" compare equal.
        return slashes.trimEnd('/')
    }

    /** True when [path] is [root] or lies beneath it (segment-aware: `/a/bc` is NOT inside `/a/b`). */
    fun isSameOrInside(path: String, root: String): Boolean {
        val p = canonical(path)
        val r = canonical(root)
        // Blank or all-slash input becomes empty and never matches, so a root of "/" contains
        // nothing.
        if (p.isEmpty() || r.isEmpty()) return false
        return p == r || p.startsWith("$r/")
    }

    /** True when either path contains the other. */
    fun overlaps(a: String, b: String): Boolean = isSameOrInside(a, b) || isSameOrInside(b, a)

    /** True when [path] equals, or ends on path-segment boundaries with, [suffix]. */
    fun endsWithSegments(path: String, suffix: String): Boolean {
        val p = canonical(path)
        val s = canonical(suffix)
        if (p.isEmpty() || s.isEmpty()) return false
        // The leading slash keeps "/a/xb" from ending with "b".
        return p == s || p.endsWith("/$s")
    }
}
