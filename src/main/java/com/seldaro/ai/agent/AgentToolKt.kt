package com.seldaro.ai.agent

import com.seldaro.ai.platform.IndexedDirsVerdict
import com.seldaro.ai.platform.normalizePathSegments
import com.seldaro.ai.platform.validateIndexedDirsPath
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Normalizes the segments of [path] for reading. */
fun validateReadablePath(path: String): String? = normalizePathSegments(path)

/**
 * Checks [path] against the [indexedDirs] containment rules.
 *
 * Returns the normalized path on success, null if refused.
 */
fun validateSafePath(path: String, indexedDirs: List<String>): String? {
    // The when has no else branch, so it compiles only while it covers every verdict kind; a new
    // verdict kind must be mapped here.
    return when (val v = validateIndexedDirsPath(path, indexedDirs)) {
        is IndexedDirsVerdict.Allowed -> v.normalizedPath
        is IndexedDirsVerdict.Refused -> null
    }
}

private fun validateSafePath(path: String, allowAbsolute: Boolean = false): String? {
    if (!allowAbsolute && path.startsWith("/")) return null
    if (path.contains("..")) return null
    if (path.contains('\u0000')) return null
    return path
}

/** Scope this registry to [agent]; returns the registry unchanged when [agent] is null. */
fun ToolRegistry.scopedTo(
    agent: AgentDefinition?,
    audit: ToolAuditSink? = null,
    principal: Principal? = null,
): ToolRegistry = if (agent == null) this else ScopedToolRegistry(this, agent, audit, principal)

/** Typed accessors for primitive values in a [JsonObject]. */
internal fun JsonObject.stringOrNull(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Only a primitive whose content parses as an Int yields a value; a string primitive "7" gives 7,
 * while "3.5", an object or a missing key give null.
 */
internal fun JsonObject.intOrNull(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
