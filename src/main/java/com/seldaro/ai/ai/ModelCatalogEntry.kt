package com.seldaro.ai.ai

/**
 * Equality and hashCode cover every property, lists included. Two entries with the same id but
 * different URLs, size or license are therefore unequal. copy() keeps any property not named,
 * including sourceId.
 */
data class ModelCatalogEntry(
    val id: String,
    val displayName: String,
    val description: String,
    val family: String,
    val task: ModelTask,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrls: List<String>,
    val capabilities: ModelCatalogCapabilities,
    val tier: ModelHardwareTier,
    val minRamGB: Double,
    val isDefault: Boolean,
    val inTinyStack: Boolean = false,
    /** Related model identifiers to probe alongside this entry. */
    val siblingProbes: List<String> = emptyList(),
    /** When true, this model is installed automatically on first run. */
    val isAutoInstallOnFirstRun: Boolean = false,
    /** When true, the model is marked as a research model. */
    val isResearchModel: Boolean = false,
    /** ID of the source this entry came from. The curated catalog uses
     * `"curated"`. */
    val sourceId: String = "curated",
    /** Resolved license of the model. */
    val license: ModelLicense = ModelLicense.UNKNOWN,
    /** Canonical "view on source" URL, if any. */
    val sourceUrl: String? = null,
    /** Optional list of available quantisations (e.g. `["Q4_K_M", "Q5_K_M"]`). */
    val quantizations: List<String> = emptyList(),
)
