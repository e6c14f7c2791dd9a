/*
 * Holds one row describing a locally stored model: its origin, kind, format and location, optional
 * hash, size and architecture details, links to a parent model and job, plus status, display name
 * and creation and update times.
 */
package com.seldaro.ai.db

data class Local_model_lineage(
    val id: String,
    val origin: String,
    val kind: String,
    val format: String,
    val location: String,
    val path: String,
    val sha256: String?,
    val sizeBytes: Long?,
    val arch: String?,
    val paramCount: Long?,
    val quant: String?,
    val ctxLen: Long?,
    val chatTemplateSha: String?,
    val baseRef: String?,
    val parentModelId: String?,
    val jobId: String?,
    val specHash: String?,
    val resolvedHash: String?,
    val datasetSha256: String?,
    val verification: String?,
    val status: String,
    val displayName: String,
    val createdAt: Long,
    val updatedAt: Long
)
