package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelOrigin
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.ui.components.AiStatus

/**
 * Pure projection of a [LocalModelRecord] onto the pills / badges the registry UI shows — kept
 * separate from the composables.
 */
object RegistryBadges {
    /**
     * Each mapping here has no else branch, so adding an enum value fails to compile until it is
     * given a label.
     */
    fun origin(r: LocalModelRecord): String = when (r.origin) {
        ModelOrigin.CATALOG -> "Catalog"
        ModelOrigin.HF -> "Hugging Face"
        ModelOrigin.DIRECT -> "Downloaded"
        ModelOrigin.IMPORT_COPY -> "Imported"
        ModelOrigin.IMPORT_REF -> "Referenced"
        ModelOrigin.TRAINED -> "Trained"
        ModelOrigin.CONVERTED -> "Converted"
    }

    /** The status pill, or null when there is nothing to call out. */
    fun status(r: LocalModelRecord): Pair<String, AiStatus>? = when (r.status) {
        // A healthy row returns null, so available models show no status pill at all.
        ModelStatus.AVAILABLE -> null
        ModelStatus.MISSING -> "Missing" to AiStatus.Danger
        ModelStatus.CHANGED -> "Changed" to AiStatus.Warning
        ModelStatus.HASHING -> "Hashing" to AiStatus.Info
    }

    /** Verification provenance, or null when it is absent or `n/a`. */
    fun verification(r: LocalModelRecord): Pair<String, AiStatus>? = when (r.verification) {
        "passed" -> "verified" to AiStatus.Success
        "skipped" -> "verification skipped" to AiStatus.Warning
        "gate_failed" -> "eval gate failed" to AiStatus.Danger
        "n/a" -> null
        // Both null and "n/a" show nothing. Any other unrecognised string is shown as-is in a
        // neutral pill rather than dropped.
        null -> null
        else -> r.verification to AiStatus.Neutral
    }

    /** What the record IS, for users: a proper name rather than the enum name. */
    fun kind(r: LocalModelRecord): String = when (r.kind) {
        ModelKind.MODEL -> "model"
        ModelKind.ADAPTER_GGUF -> "LoRA adapter"
        // PEFT and MLX adapters share one label, so the UI does not tell them apart.
        ModelKind.ADAPTER_PEFT, ModelKind.ADAPTER_MLX -> "training adapter"
        ModelKind.MERGED_HF -> "HF weights"
    }

    /** The records the hub lists: everything but catalog rows. */
    fun listed(records: List<LocalModelRecord>): List<LocalModelRecord> =
        records.filter { it.origin != ModelOrigin.CATALOG }

    /**
     * May chat or compare dispatch this record?
     *
     * Available, AND (a runnable GGUF or a GGUF-LoRA adapter), AND not an embedding model.
     */
    fun chattable(r: LocalModelRecord): Boolean =
        r.status == ModelStatus.AVAILABLE &&
            (r.isRunnableGguf || r.kind == ModelKind.ADAPTER_GGUF) &&
            r.task != "embedding"
}
