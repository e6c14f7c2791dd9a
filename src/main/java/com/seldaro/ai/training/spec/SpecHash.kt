package com.seldaro.ai.training.spec

import com.seldaro.ai.util.sha256Hex
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The `spec_hash` scheme: the sha256 over the JCS-canonicalized
 * *hashed subset* of the spec. The listed top-level keys and nested fields are
 * not hashed; everything else is.
 */
object SpecHash {

    /** Non-hashed top-level keys. */
    val NON_HASHED_TOP_LEVEL: List<String> = listOf(
        "\$schema",
        "spec_revision",
        "name",
        "description",
        "metadata",
    )

    /** Non-hashed nested tags/priority/display_name fields. */
    val NON_HASHED_NESTED: List<Pair<String, String>> = listOf(
        "lineage" to "tags",
        "runtime" to "priority",
        "output" to "display_name",
    )

    /** The hashed subset of a parsed spec (object minus the non-hashed fields). */
    fun hashedSubset(spec: JsonObject): JsonObject {
        // A copy, so the caller's spec keeps its non-hashed fields.
        val out = LinkedHashMap<String, JsonElement>(spec)
        for (k in NON_HASHED_TOP_LEVEL) out.remove(k)
        // A section that is not an object is hashed unchanged.
        for ((section, key) in NON_HASHED_NESTED) {
            (out[section] as? JsonObject)?.let { sec ->
                if (sec.containsKey(key)) {
                    val trimmed = LinkedHashMap<String, JsonElement>(sec)
                    trimmed.remove(key)
                    // A section emptied by the removal is dropped, so {"lineage":{"tags":[]}}
                    // hashes like no lineage. An already-empty section has no such key and stays
                    // hashed.
                    if (trimmed.isEmpty()) out.remove(section) else out[section] = JsonObject(trimmed)
                }
            }
        }
        return JsonObject(out)
    }

    /** The JCS-canonicalized hashed subset — the exact text the hash covers. */
    fun canonicalText(spec: JsonObject): String = Jcs.canonicalize(hashedSubset(spec))

    /** `spec_hash`: sha256 hex over the canonical hashed subset. */
    fun of(spec: JsonObject): String = sha256Hex(canonicalText(spec))

    /**
     * The `resolved_hash` scheme: sha256 over JCS-canonicalized [resolved] with
     * the environment subtree removed and `resolved.resolved_hash` removed, so
     * the hash does not cover itself.
     */
    fun resolvedHash(resolved: JsonObject): String {
        val out = LinkedHashMap<String, JsonElement>(resolved)
        out.remove("environment")
        (out["resolved"] as? JsonObject)?.let { r0 ->
            if (r0.containsKey("resolved_hash")) {
                // Unlike hashedSubset, resolved is kept even when this leaves it empty.
                out["resolved"] = JsonObject(r0.minus("resolved_hash"))
            }
        }
        // JCS fixes key order, so insertion order in out does not change the hash.
        return sha256Hex(Jcs.canonicalize(JsonObject(out)))
    }

    /** Plain sha256 over text. */
    fun sha256(text: String): String = sha256Hex(text)
}
