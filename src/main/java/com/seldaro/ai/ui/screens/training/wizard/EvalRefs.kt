package com.seldaro.ai.ui.screens.training.wizard

import com.seldaro.ai.training.spec.Jcs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure eval-ref builders for the wizard's eval choice. The fraction is written via [Jcs.numberPrimitive].
 */
internal object EvalRefs {
    /** `{"source":"none"}` — no eval dataset at all. */
    val NONE: JsonObject = JsonObject(mapOf("source" to JsonPrimitive("none")))

    /**
     * Builds a `{"source":"split","fraction":…}` ref from a percent string, null when it does not parse as a positive number at or below 50%.
     *
     * @param percent a value in percent
     * @return the eval ref, or null when the percent string is not a usable fraction
     */
    fun split(percent: String): JsonObject? {
        // Example: " 12.5 " trims and parses to 0.125. Blank or non-numeric input returns null
        // before the range check.
        val fraction = percent.trim().toDoubleOrNull()?.div(100.0) ?: return null
        // Zero, negatives and anything above 50 percent are rejected. Exactly "50" passes as 0.5.
        if (fraction <= 0.0 || fraction > 0.5) return null
        return JsonObject(
            mapOf(
                "source" to JsonPrimitive("split"),
                "fraction" to Jcs.numberPrimitive(fraction),
            ),
        )
    }

    /** The eval ref's source, or "default" when none is set. */
    fun kind(eval: JsonObject?): String = (eval?.get("source") as? JsonPrimitive)?.content ?: "default"
}
