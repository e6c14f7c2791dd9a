package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Runs the local checks in order: L0 lexical, L1 structural, L2 spec rules. Each level only runs when
 * the levels before it reported no errors. The normalized hash is set only when no level reported an
 * error.
 */
object SpecValidator {

    /** Parse [text] and validate the result. */
    fun validate(text: String, supportedRevision: Int = SpecValues.SPEC_REVISION): LocalSpecValidation {
        val parsed = JsonScanner.parse(text)
        val doc = parsed.element
            // Nothing was parsed, so only the L0 issues can be reported.
            ?: return LocalSpecValidation(null, parsed.issues, null)
        return validate(doc, parsed.issues, supportedRevision)
    }

    /** Validate an already-parsed document, folding in any L0 [l0Issues] it came with. */
    fun validate(
        element: JsonElement,
        l0Issues: List<SpecIssue> = emptyList(),
        supportedRevision: Int = SpecValues.SPEC_REVISION,
    ): LocalSpecValidation {
        // An L0 error stops here. L0 issues that are not errors are carried into every later
        // result.
        if (l0Issues.any { it.isError }) {
            return LocalSpecValidation(element, l0Issues, null)
        }
        val structural = l0Issues + SpecStructuralValidator.validate(element, supportedRevision)
        if (structural.any { it.isError }) {
            return LocalSpecValidation(element, structural, null)
        }
        // This cast throws ClassCastException for a non-object element. It is reached only after
        // L1 reported no errors.
        val document = element as JsonObject
        // L2 is only meaningful once L0/L1 pass.
        val semantic = structural + TrainingSpecRules.check(document)
        // Only errors block the hash. A document whose L0 to L2 issues are all warnings still gets
        // one.
        val normalizedHash = if (semantic.any { it.isError }) null else SpecHash.of(document)
        return LocalSpecValidation(element, semantic, normalizedHash)
    }
}
