/*
 * Describes one locally known model as a flat record: its origin, kind, file format and location,
 * plus optional hash, size and architecture details and optional links to a parent model, job and
 * dataset.
 */
package com.seldaro.ai.db

/**
 * Only id, origin, kind, format, location, path, createdAt and updatedAt must be supplied; status
 * defaults to "available", and every nullable field defaults to null.
 */
data class LocalModelLineageRow(
    val id: String,
    val origin: String,
    val kind: String,
    val format: String,
    val location: String,
    val path: String,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val arch: String? = null,
    val paramCount: Long? = null,
    val quant: String? = null,
    val ctxLen: Long? = null,
    val chatTemplateSha: String? = null,
    val baseRef: String? = null,
    val parentModelId: String? = null,
    val jobId: String? = null,
    val specHash: String? = null,
    val resolvedHash: String? = null,
    val datasetSha256: String? = null,
    val verification: String? = null,
    val status: String = "available",
    val displayName: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
