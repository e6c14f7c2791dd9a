/*
 * Holds a model's optional provenance identifiers, serialized under snake_case keys, with isEmpty
 * reporting when none is set.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lineage provenance for a registered model. All fields are optional
 * individually and default to null.
 */
@Serializable
data class LineageInfo(
    @SerialName("job_id") val jobId: String? = null,
    @SerialName("spec_hash") val specHash: String? = null,
    @SerialName("resolved_hash") val resolvedHash: String? = null,
    @SerialName("dataset_sha256") val datasetSha256: String? = null,
    @SerialName("base_ref") val baseRef: String? = null,
    @SerialName("parent_model_id") val parentModelId: String? = null,
) {
    /**
     * True only when all six fields are null; a field holding any string, even an empty one, makes
     * the lineage non-empty.
     */
    val isEmpty: Boolean
        get() = jobId == null &&
            specHash == null &&
            resolvedHash == null &&
            datasetSha256 == null &&
            baseRef == null &&
            parentModelId == null
}
