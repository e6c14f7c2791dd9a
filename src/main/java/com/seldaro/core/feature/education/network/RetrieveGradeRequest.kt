package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

// ── Request ──────────────────────────────────────────────────────────────────

@Serializable
data class RetrieveGradeRequest(
    val businessId: String,
    val gradeId: String? = null
)
