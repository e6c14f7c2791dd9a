package com.seldaro.ai.agent

import com.seldaro.ai.platform.canonicalizePath
import com.seldaro.ai.platform.normalizePath
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The path jail: every tool call's path-like arguments are checked against the authorised roots.
 * Pure string logic; the only platform dependency is the canonicalizer, which is injected.
 *
 * Jail membership is raw-path containment on the lexically `..`-refused path; symlink escape is
 * closed by canonicalizing and re-checking the result.
 */
/** The unjailed sentinel root: with `jailRoots == ["/"]` absolute paths are permitted and only the
 * traversal rules apply. */
val UNJAILED: List<String> = listOf("/")

/** Refuses [path] unless it lies inside one of [jailRoots], also after symlink resolution via
 * [canonicalize]. */
fun jailPath(
    path: String,
    jailRoots: List<String>,
    mode: PathJailMode = PathJailMode.Read,
    pointer: String = "",
    canonicalize: (String) -> String = ::canonicalizePath,
): PathJailVerdict {
    if (path.isEmpty()) return PathJailVerdict.Refused("Invalid path: empty", pointer)
    val normalized = normalizePath(path)
    if (normalized.split('/').any { it == ".." })
        return PathJailVerdict.Refused("Refused: path contains '..' segments after normalisation", pointer)
    if (jailRoots.isEmpty())
        return PathJailVerdict.Refused("Refused: no directory is authorised for this call", pointer)
    val normalizedRoots = jailRoots.map { normalizePath(it).trimEnd('/') }
    if (!jailPathInside(normalizedRoots, normalized))
        return PathJailVerdict.Refused("Refused: path is outside all indexed directories", pointer)

    // Symlink escape check on the canonical path.
    val canonical = canonicalize(path)
    if (canonical != path && !jailPathInside(normalizedRoots, normalizePath(canonical)))
        return PathJailVerdict.Refused(
            "Refused: path resolves via symlink to a location outside all indexed directories", pointer)

    if (mode == PathJailMode.Write) {
        if (normalizedRoots.any { it.isNotEmpty() && normalized == it })
            return PathJailVerdict.Refused("Refused: refusing to write to an indexed directory root itself", pointer)
        val parent = normalized.substringBeforeLast('/', "")
        if (parent.isNotEmpty() && !jailPathInside(normalizedRoots, normalizePath(canonicalize(parent))))
            return PathJailVerdict.Refused(
                "Refused: parent directory resolves via symlink outside all indexed directories", pointer)
    }
    return PathJailVerdict.Allowed
}

private fun jailPathInside(roots: List<String>, normalized: String): Boolean =
    roots.any { root -> if (root.isEmpty()) normalized.startsWith("/") else (normalized == root || normalized.startsWith("$root/")) }

/** Mode from a tool's declared capabilities: anything that writes, deletes, or is opaque is Write;
 * only declared read-only tools get Read mode. */
fun modeFor(descriptor: ToolDescriptor?): PathJailMode = when {
    descriptor == null -> PathJailMode.Write
    Capability.PATH_WRITE in descriptor.capabilities -> PathJailMode.Write
    Capability.PATH_DELETE in descriptor.capabilities -> PathJailMode.Write
    descriptor.isOpaque() -> PathJailMode.Write
    else -> PathJailMode.Read
}

/** Every string leaf anywhere in the arguments that plausibly names a path is jailed, regardless of
 * its key. The first refused string fails the whole call. [mode] applies to everything in this call. */
fun sweepArguments(
    arguments: JsonObject,
    jailRoots: List<String>,
    mode: PathJailMode = PathJailMode.Read,
    canonicalize: (String) -> String = ::canonicalizePath,
): PathJailVerdict {
    var verdict: PathJailVerdict = PathJailVerdict.Allowed
    arguments.forEachStringLeaf { pointer, value ->
        if (verdict is PathJailVerdict.Refused) return@forEachStringLeaf
        if (!looksLikeAPath(value)) return@forEachStringLeaf
        verdict = jailPath(value, jailRoots, mode, pointer, canonicalize)
    }
    return verdict
}

// ── argument-structure walker (arrays included) ──

private const val MAX_SWEEP_DEPTH = 32

private fun JsonObject.forEachStringLeaf(visit: (pointer: String, value: String) -> Unit) {
    fun walk(element: JsonElement, pointer: String, depth: Int) {
        if (depth > MAX_SWEEP_DEPTH) return
        when (element) {
            is JsonObject -> element.forEach { (key, value) -> walk(value, "$pointer/${escapePointer(key)}", depth + 1) }
            is JsonArray -> element.forEachIndexed { index, value -> walk(value, "$pointer/$index", depth + 1) }
            is JsonNull -> Unit
            is JsonPrimitive -> if (element.isString) visit(pointer, element.content)
        }
    }
    walk(this, "", 0)
}

private fun escapePointer(key: String): String = key.replace("~", "~0").replace("/", "~1")

/** The value heuristic. It filters the sweep; the containment check itself is in [jailPath]. */
fun looksLikeAPath(value: String): Boolean {
    if (value.isEmpty() || value.length > MAX_PATH_CHARS) return false
    if (value.any { it == '\n' || it == '\r' || it == '\t' }) return false
    if (value.startsWith('/') || value == "~" || value.startsWith("~/") ||
        value.startsWith("\\\\") || WINDOWS_DRIVE.containsMatchIn(value)) return true
    return value.split('/', '\\').any { it == ".." }
}

private val WINDOWS_DRIVE = Regex("""^[A-Za-z]:[\\/]""")

private const val MAX_PATH_CHARS = 4096
