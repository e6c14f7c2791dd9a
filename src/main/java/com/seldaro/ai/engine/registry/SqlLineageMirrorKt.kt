/*
 * Converts between LocalModelRecord and LocalModelLineageRow. toLineageRow writes each enum as its
 * wire string, spreads the nullable lineage block into provenance columns and takes both
 * timestamps from the caller. toRecordOrNull decodes every wire string first and returns null with
 * a warning if any is unknown.
 */
@file:JvmName("SqlLineageMirrorKt")

package com.seldaro.ai.engine.registry

import com.seldaro.ai.db.LocalModelLineageRow
import com.seldaro.ai.platform.Logger

private const val LINEAGE_MIRROR_TAG = "SqlLineageMirror"

internal fun LocalModelRecord.toLineageRow(
    createdAt: Long,
    updatedAt: Long,
): LocalModelLineageRow {
    val r = this
    // With no lineage, every provenance column below is null, and the read side turns that back
    // into a null lineage.
    val l = lineage
    return LocalModelLineageRow(
        id = r.id,
        origin = r.origin.wire,
        kind = r.kind.wire,
        format = r.format.wire,
        location = r.location.wire,
        path = r.path,
        sha256 = r.sha256,
        sizeBytes = r.sizeBytes,
        // Structural.
        arch = r.arch,
        paramCount = r.paramCount,
        quant = r.quant,
        ctxLen = r.ctxLen,
        chatTemplateSha = r.chatTemplateSha256,
        // Provenance (null when the record has no lineage).
        baseRef = l?.baseRef,
        parentModelId = l?.parentModelId,
        jobId = l?.jobId,
        specHash = l?.specHash,
        resolvedHash = l?.resolvedHash,
        datasetSha256 = l?.datasetSha256,
        // Report card, copied as is.
        verification = r.verification,
        status = r.status.wire,
        displayName = r.displayName,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
}

internal fun LocalModelLineageRow.toRecordOrNull(): LocalModelRecord? {
    val origin = ModelOrigin.fromWire(origin)
    // Kind is matched against its entries directly, and an unmatched string still gives null.
    val kind = ModelKind.entries.firstOrNull { it.wire == kind }
    val format = ModelFormat.fromWire(format)
    val location = ModelLocation.fromWire(location)
    val status = ModelStatus.fromWire(status)
    // All five decodes must succeed, so a single status string with no matching ModelStatus drops
    // the whole row.
    if (origin == null || kind == null || format == null || location == null || status == null) {
        // A row keyed to a value this build no longer knows. Skip it rather than guess.
        Logger.w(
            LINEAGE_MIRROR_TAG,
            "Skipping lineage row $id: origin '${this.origin}' / kind '${this.kind}' / format '${this.format}' / " +
                "location '${this.location}' / status '${this.status}' is unknown to this version",
        )
        return null
    }
    val lineage = LineageInfo(
        jobId = jobId,
        specHash = specHash,
        resolvedHash = resolvedHash,
        datasetSha256 = datasetSha256,
        baseRef = baseRef,
        parentModelId = parentModelId,
    )
    return LocalModelRecord(
        id = id,
        displayName = displayName,
        origin = origin,
        kind = kind,
        format = format,
        location = location,
        path = path,
        sha256 = sha256,
        sizeBytes = sizeBytes,
        // Structural, copied back as stored.
        arch = arch,
        paramCount = paramCount,
        quant = quant,
        ctxLen = ctxLen,
        hasChatTemplate = chatTemplateSha != null,
        chatTemplateSha256 = chatTemplateSha,
        status = status,
        verification = verification,
        lineage = lineage.takeIf { !it.isEmpty },
    )
}
