package com.seldaro.core.feature.experiment.model

import kotlinx.serialization.Serializable

// ── Experiment Models ─────────────────────────────────────────────────────────

@Serializable
data class ExperimentVariant(
    val id: String = "",
    val name: String = "",
    val trafficPercent: Double = 50.0,
    val config: String = "",
    val conversions: Int = 0,
    val impressions: Int = 0,
)
