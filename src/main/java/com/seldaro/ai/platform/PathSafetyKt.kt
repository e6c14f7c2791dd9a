package com.seldaro.ai.platform

/*
 * String-level path guards shared by the platform file systems: segment normalisation
 * without touching the filesystem, and an allow-list check against indexed directories.
 */

private data class CollapseResult(val segments: List<String>, val escaped: Boolean)

/**
 * Collapse `.` and `..` segments **during** the walk; record whether any `..` escaped
 * the root (i.e. attempted to pop below the leading segment). Returns the collapsed
 * segments and a boolean reporting whether **any** point of the walk tried to escape —
 * `a/../b` is not an escape: the `..` pops `a`.
 */
private fun collapseSegments(path: String): CollapseResult {
    val out = ArrayDeque<String>()
    var escaped = false
    for (seg in path.split("/")) {
        when {
            seg.isEmpty() || seg == "." -> continue
            seg == ".." -> {
                if (out.isNotEmpty() && out.last() != "..") out.removeLast()
                else {
                    // Pop would escape the leading segment (or there's nothing to
                    // pop yet). Push a sentinel so nesting reflects the true
                    // depth, and flag the escape.
                    out.addLast("..")
                    escaped = true
                }
            }
            else -> out.addLast(seg)
        }
    }
    return CollapseResult(out.toList(), escaped)
}

/**
 * Normalise a path's segments **without consulting the filesystem** (no symlink
 * resolution, no I/O — the path need not exist). Splits on `/`, drops empty segments
 * and `.`, and collapses `..` segment by segment during the walk.
 *
 * Returns `null` for an empty path or for a path where a `..` escapes the leading
 * segment (e.g. `a/../../b`, `/../etc`). A leading `/` is preserved.
 */
fun normalizePathSegments(path: String): String? {
    if (path.isEmpty()) return null
    val absolute = path.startsWith("/")
    val (segments, escaped) = collapseSegments(path)
    if (escaped) return null
    val joined = segments.joinToString("/")
    return if (absolute) "/$joined" else joined
}

/**
 * Normalise a path to forward-slash form: backslashes become `/`, empty and `.` segments
 * are dropped and `..` segments are collapsed. A `..` that would escape the leading
 * segment is kept in the result, so callers can detect the attempted escape.
 */
fun normalizePath(path: String): String {
    val forward = path.replace('\\', '/')
    val absolute = forward.startsWith("/")
    val (out, _) = collapseSegments(forward)
    val joined = out.joinToString("/")
    return if (absolute) "/$joined" else joined
}

/**
 * Checks whether [path] lies inside one of [indexedDirs], comparing both sides after
 * [normalizePath]. An empty [indexedDirs] list allows any path without `..` escapes.
 *
 * When [canonicalize] changes the path (e.g. by resolving symlinks), the canonical form
 * must also lie inside one of the roots, either as given or as canonicalised; otherwise
 * the path is refused. An allowed verdict carries the normalised input path.
 */
fun validateIndexedDirsPath(
    path: String,
    indexedDirs: List<String>,
    canonicalize: (String) -> String = ::canonicalizePath,
): IndexedDirsVerdict {
    if (path.isEmpty()) return IndexedDirsVerdict.Refused("Invalid path: empty")

    // Step 1: string-level normalisation. A `..` that escapes the leading segment
    // survives normalisation and is refused here.
    val candidate = normalizePath(path)
    if (candidate.split('/').any { it == ".." })
        return IndexedDirsVerdict.Refused("Refused: path contains '..' segments after normalisation")

    if (indexedDirs.isEmpty()) return IndexedDirsVerdict.Allowed(candidate)

    // Normalise each indexed root the same way.
    val normalisedRoots = indexedDirs.map { normalizePath(it).trimEnd('/') }
    for (dir in normalisedRoots) {
        if (!isInsideRoot(candidate, dir)) continue

        // Step 2: canonicalise the raw path. If that changes it, the canonical form
        // must lie inside a root (plain or canonicalised); a symlink that resolves
        // outside every root is refused.
        val canonical = canonicalize(path)
        if (canonical != path) {
            val canonicalNorm = normalizePath(canonical)
            val canonRoots = normalisedRoots + normalisedRoots.map { r ->
                normalizePath(canonicalize(r)).trimEnd('/')
            }
            if (canonRoots.none { isInsideRoot(canonicalNorm, it) })
                return IndexedDirsVerdict.Refused("Refused: path resolves via symlink to a location outside all indexed directories")
        }
        return IndexedDirsVerdict.Allowed(candidate)
    }
    return IndexedDirsVerdict.Refused("Refused: path is outside all indexed directories")
}

private fun isInsideRoot(candidate: String, root: String): Boolean = when {
    root.isEmpty() -> candidate.startsWith("/") // root collapsed to "" (i.e. "/")
    candidate == root -> true
    candidate.startsWith("$root/") -> true
    else -> false
}
