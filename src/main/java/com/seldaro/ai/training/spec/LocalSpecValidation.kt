package com.seldaro.ai.training.spec

import com.seldaro.ai.training.ValidationReport
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Result of a local structural validation. */
data class LocalSpecValidation(
    /** The parsed spec when structurally parseable, else null. */
    val element: JsonElement?,
    val issues: List<SpecIssue>,
    /** Hash of the hashed subset of a structurally-parseable spec, else null. */
    val specHash: String?,
) {
    /** Ok iff the spec parsed structurally and there are no errors (warnings allowed). */
    val ok: Boolean get() = element != null && issues.none { it.isError }

    /** Render into the [ValidationReport] form. */
    fun toReport(): ValidationReport {
        // A parsed element that is not an object (array or primitive) leaves every spec-derived
        // field null.
        val obj = element as? JsonObject
        return ValidationReport(
            ok = ok,
            specVersion = (obj?.get("spec_version") as? JsonPrimitive)?.content?.toIntOrNull(),
            specRevisionRequired = if (obj == null) null else (obj["spec_revision"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            specHash = specHash,
            issues = issues,
            normalized = if (ok) obj else null,
        )
    }
}
