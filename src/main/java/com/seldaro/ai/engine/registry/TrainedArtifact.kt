/*
 * Describes one trained artifact as a plain immutable value, pairing its source location and
 * naming with provenance, expected checksum and the mode used to promote it.
 */
package com.seldaro.ai.engine.registry

import com.seldaro.ai.ai.ModelTask

/**
 * Only the four leading strings are required, so a bare construction yields a trained chat model
 * promoted with HARDLINK_OR_COPY.
 */
data class TrainedArtifact(
    val id: String,
    val sourcePath: String,
    val variant: String,
    val displayName: String,
    val origin: ModelOrigin = ModelOrigin.TRAINED,
    val kind: ModelKind = ModelKind.MODEL,
    val task: ModelTask? = ModelTask.CHAT,
    val lineage: LineageInfo = LineageInfo(),
    val verification: String? = null,
    val baseLicense: String? = null,
    val baseModelId: String? = null,
    val expectedSha256: String? = null,
    val mode: PromoteMode = PromoteMode.HARDLINK_OR_COPY,
)
