package com.seldaro.core.feature.revenueoverview.network

import kotlinx.serialization.Serializable

/**
 * Wire shape wrapping a [RevenueOverviewSnapshot]:
 * ```
 * { "status": "...", "message": "...", "payload": { ...snapshot fields... } }
 * ```
 *
 * Every field is optional on the wire; `message` and `payload` are nullable.
 */
@Serializable
internal data class SnapshotEnvelope(
    val status:  String                     = "",
    val message: String?                    = null,
    val payload: RevenueOverviewSnapshot?   = null,
)
