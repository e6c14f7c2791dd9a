/*
 * Holds the outcome of a validation as a serializable record: a pass flag, plus optional spec
 * version, revision and hash, a list of issues, normalized and resolved JSON objects, an estimate
 * and a dataset summary.
 */
package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field but ok has a default, so JSON holding only ok still decodes, and snake_case keys map
 * to camelCase properties through SerialName.
 */
@Serializable
data class ValidationReport(
    val ok: Boolean,
    @SerialName("spec_version")
    val specVersion: Int? = null,
    @SerialName("spec_revision_required")
    val specRevisionRequired: Int? = null,
    @SerialName("spec_hash")
    val specHash: String? = null,
    val issues: List<SpecIssue> = emptyList(),
    val normalized: JsonObject? = null,
    @SerialName("resolved_preview")
    val resolvedPreview: JsonObject? = null,
    val estimate: Estimate? = null,
    val dataset: ValidationDatasetSummary? = null,
)
