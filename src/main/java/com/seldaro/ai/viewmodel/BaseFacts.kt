package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * The facts the planner needs about the base model — parameter count, architecture hints and gating —
 * drawn from the right local surface for where the base came from.
 *
 *  - an **HF** base resolves from [TrainableBaseCatalog],
 *  - a **registry** base resolves from the recorded on-device [LocalModelRecord] — only when its parameter
 *    count was recorded,
 *  - any other source gives no facts here.
 *
 * Null means "unknown".
 *
 * The source/id keys are read from the draft, so this depends only on the draft + the registry snapshot.
 */
object BaseFacts {

    /** The planning facts for one base model. */
    data class Facts(val paramCount: Long, val arch: ArchHints, val gated: Boolean?)

    /** The base's [Facts], or null when the source isn't yet resolvable. */
    fun of(draft: TrainingSpecDraft, registry: List<LocalModelRecord>): Facts? =
        when (draft.get(SpecLenses.BASE_SOURCE)) {
            "hf" -> {
                // A missing repo key or a repo absent from the catalog gives null rather than a
                // guess.
                val entry = draft.get(SpecLenses.BASE_REPO)?.let(TrainableBaseCatalog::byRepo)
                entry?.let { Facts(it.paramCount, it.archHints, it.gated) }
            }
            "registry" -> {
                val id = draft.get(SpecLenses.BASE_ID)
                // An id or any alias matches, and the first matching record wins.
                val params = id?.let { key ->
                    registry.firstOrNull { it.id == key || key in it.aliases }?.paramCount
                }
                // Registry records give no architecture hints or gating, so defaults and null are
                // used; an unrecorded parameter count yields null.
                params?.let { Facts(it, ArchHints(), null) }
            }
            else -> null
        }

    /** Recorded on-device merged bases. */
    fun registryBases(records: List<LocalModelRecord>): List<LocalModelRecord> =
        records.filter { it.kind == ModelKind.MERGED_HF }

    /** On-device adapters (PEFT or MLX). */
    fun registryAdapters(records: List<LocalModelRecord>): List<LocalModelRecord> =
        records.filter { it.kind == ModelKind.ADAPTER_PEFT || it.kind == ModelKind.ADAPTER_MLX }
}
