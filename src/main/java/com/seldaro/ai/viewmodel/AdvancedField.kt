package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * One editable control in the readable advanced editor: a label, a kind of control,
 * its current text projection, and how text maps back to a spec value. This layer
 * only parses and displays.
 */
internal data class AdvancedField(
    val pointer: String,
    val label: String,
    val kind: FieldKind,
    val choices: List<String> = emptyList(),
    /** Bounds hint for the field. */
    val range: String? = null,
    /** Default value hint for the field. */
    val defaultText: String? = null,
) {
    /** Current value at [pointer] projected to editable text. */
    fun display(draft: TrainingSpecDraft): String {
        val value = draft.get(pointer) ?: return ""
        // Primitives show their bare content, so the stored string "auto" edits as auto rather
        // than "auto". Objects and arrays show as JSON text.
        return if (value is JsonPrimitive) value.content else value.toString()
    }

    /**
     * Maps edited text back to a spec value. Blank text returns `null`. Text that
     * does not fit the field's kind is kept as a quoted string.
     */
    fun parse(text: String): JsonElement? {
        val raw = text.trim()
        if (raw.isEmpty()) return null
        return when (kind) {
            // INT and NUMBER share one check, so "1.5" or "1e3" in an INT field is stored bare.
            // Text such as "01" or "auto" stays a string.
            FieldKind.INT, FieldKind.NUMBER ->
                if (raw.matches(NUMBER)) JsonUnquotedLiteral(raw) else JsonPrimitive(raw)
            // Booleans are exactly `true`/`false`; anything else stays a string.
            FieldKind.BOOL -> raw.toBooleanStrictOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(raw)
            // The text is not checked against [choices] here.
            FieldKind.CHOICE -> JsonPrimitive(raw)
        }
    }

    private companion object {
        /** JSON-number-shaped text may be stored bare; anything else stays a string. */
        val NUMBER = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
    }
}
