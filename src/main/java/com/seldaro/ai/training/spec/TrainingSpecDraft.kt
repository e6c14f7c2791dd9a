package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The editor's in-memory document. Edits go through JSON Pointer ([with] / [without]), so a field
 * the form does not know about is preserved verbatim and reported by [unknownFields].
 */
data class TrainingSpecDraft(
    val json: JsonObject = JsonObject(emptyMap()),
) {
    /** The value at an RFC 6901 pointer, or null when absent. */
    operator fun get(pointer: String): JsonElement? {
        // With no tokens, the whole document is returned.
        var node: JsonElement? = json
        for (token in JsonPointer.tokens(pointer)) {
            node =
                when (node) {
                    is JsonObject -> node[token] ?: return null
                    is JsonArray -> node.getOrNull(token.toIntOrNull() ?: return null) ?: return null
                    else -> return null
                }
        }
        return node
    }

    /** The lens read over a pointer: null when absent. */
    operator fun <T> get(lens: SpecLens<T>): T? = get(lens.pointer)?.let(lens.read)

    /**
     * A new draft with [pointer] set to [value]; the original is untouched. Intermediate objects a
     * write needs are created inside the document; writing null (the [without] form) deletes, and
     * objects emptied by a delete are removed too.
     *
     * @throws IllegalArgumentException when writing at the document root (replace the draft instead)
     * or when an array index is invalid or out of range.
     */
    fun with(
        pointer: String,
        value: JsonElement?,
    ): TrainingSpecDraft {
        val tokens = JsonPointer.tokens(pointer)
        require(tokens.isNotEmpty()) { "use TrainingSpecDraft(json) to replace the whole document" }
        // A delete that empties the document makes update return null. The draft then holds an
        // empty object.
        val result = update(json, tokens, value) ?: JsonObject(emptyMap())
        return TrainingSpecDraft(result as? JsonObject ?: JsonObject(emptyMap()))
    }

    /** Delete the value at [pointer]. */
    fun without(pointer: String): TrainingSpecDraft = with(pointer, null)

    /** The typed write: encodes through the lens only when present (null deletes). */
    fun <T> with(
        lens: SpecLens<T>,
        value: T?,
    ): TrainingSpecDraft = with(lens.pointer, value?.let(lens.write))

    /** The canonical JSON form of the document. */
    fun canonicalJson(): String = Jcs.canonicalize(json)

    /** The spec's content hash. */
    fun specHash(): String = SpecHash.of(json)

    /** The local validation of this draft: L0 + L1 + the L2 rules. */
    fun validate(supportedRevision: Int = SpecValues.SPEC_REVISION): LocalSpecValidation = SpecValidator.validate(json, supportedRevision = supportedRevision)

    /** The paths of every property the structural validator reports as unknown. */
    fun unknownFields(): List<String> =
        SpecStructuralValidator.validate(json)
            .filter { it.code == "unknown_property" }
            .map { it.path }

    companion object {
        /** A fresh draft carrying only `spec_version` and `name`. */
        fun new(name: String): TrainingSpecDraft =
            TrainingSpecDraft(
                JsonObject(
                    linkedMapOf(
                        "spec_version" to JsonPrimitive(SpecValues.SPEC_VERSION),
                        "name" to JsonPrimitive(name),
                    ),
                ),
            )

        /**
         * Import a spec from raw text. The top-level value must be an object; its contents are
         * judged by [validate].
         */
        fun parse(text: String): DraftParseResult {
            val parsed = JsonScanner.parse(text)
            val root = parsed.element ?: return DraftParseResult(null, parsed.issues)
            // A non-object root gets an ERROR at path "" and no draft. Scanner issues stay ahead
            // of it.
            if (root !is JsonObject) {
                return DraftParseResult(
                    null,
                    parsed.issues + SpecIssue(
                        "",
                        "type_mismatch",
                        IssueSeverity.ERROR,
                        "the spec must be a JSON object, not ${SpecStructuralValidator.typeName(root)}",
                    ),
                )
            }
            // Scanner issues travel with the draft so the caller can still show them.
            return DraftParseResult(TrainingSpecDraft(root), parsed.issues)
        }
    }

    /** Returns the updated node; null tells the parent to drop the slot. A non-object, non-array
     *  parent on the object path is replaced by a new object. */
    private fun update(
        node: JsonElement?,
        tokens: List<String>,
        value: JsonElement?,
    ): JsonElement? {
        fun fail(reason: String): Nothing = throw IllegalArgumentException(reason)
        val head = tokens.first()
        val rest = tokens.drop(1)
        // "-" under a missing parent creates a new array, but only for writes. A delete there
        // takes the object path and returns null.
        if (node is JsonArray || (node == null && head == "-" && value != null)) {
            val items = node?.toMutableList() ?: mutableListOf()
            // "-" appends: with three items it resolves to index 3.
            val i = if (head == "-") items.size else head.toIntOrNull() ?: fail("'$head' is not an array index")
            // An index equal to the size is allowed and means append, so size 3 accepts 0 to 3.
            if (i < 0 || i > items.size) fail("index $i is outside the array (size ${items.size})")
            var newChild: JsonElement? = value
            if (rest.isNotEmpty()) newChild = update(items.getOrNull(i), rest, newChild)
            when {
                newChild == null ->
                    if (i < items.size) items.removeAt(i)
                i == items.size -> items.add(newChild)
                else -> items[i] = newChild
            }
            // Arrays are kept even when emptied; only objects are pruned.
            return JsonArray(items)
        }
        // A non-object node (string, number, array) is discarded for a fresh object. LinkedHashMap
        // keeps key order, and new keys go last.
        // A delete whose target slot does not exist leaves the node as it is.
        if (value == null && (node !is JsonObject || head !in node)) return node
        val map = LinkedHashMap<String, JsonElement>(node as? JsonObject ?: emptyMap())
        val newChild = if (rest.isEmpty()) value else update(map[head], rest, value)
        if (value == null && newChild === map[head]) return node
        // The emptiness check applies only on deletes, so writing {} explicitly is kept.
        if (newChild == null || (value == null && newChild is JsonObject && newChild.isEmpty())) {
            // A drop removes the slot; a container emptied by a delete is removed as well.
            map.remove(head)
        } else {
            map[head] = newChild
        }
        // Pruning cascades upward: deleting /a/b/c from {"a":{"b":{"c":1}}} leaves {}.
        val pruned = map.isEmpty() && value == null
        return if (pruned) null else JsonObject(map)
    }
}
