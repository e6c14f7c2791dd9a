/*
 * Defines the phase strings that jobs report and groups them into three lists: the phases a job is
 * queued in, the full training pipeline in listed order, and the export pipeline. first maps each
 * JobKind to the phase it reports when it starts running.
 */
package com.seldaro.ai.training

/**
 * Phase strings reported by jobs.
 */
object JobPhases {
    const val WAITING = "waiting"
    const val AWAITING_RUNTIME = "awaiting_runtime"
    const val AWAITING_GPU = "awaiting_gpu"
    const val AWAITING_MEMORY = "awaiting_memory"

    const val PREPARE_DATA = "prepare_data"
    const val LOAD_BASE = "load_base"
    const val BASELINE_EVAL = "baseline_eval"
    const val TRAIN = "train"
    const val SAVE = "save"
    const val MERGE = "merge"
    const val CONVERT = "convert"
    const val QUANTIZE = "quantize"
    const val VERIFY = "verify"
    const val FINAL_EVAL = "final_eval"
    const val SAMPLES = "samples"

    /**
     * No kind starts in any of these, because first never returns one.
     */
    val QUEUED_PHASES = listOf(WAITING, AWAITING_RUNTIME, AWAITING_GPU, AWAITING_MEMORY)

    val TRAIN_PHASES = listOf(
        PREPARE_DATA, LOAD_BASE, BASELINE_EVAL, TRAIN, SAVE, MERGE, CONVERT,
        QUANTIZE, VERIFY, FINAL_EVAL, SAMPLES,
    )

    /**
     * This is the MERGE-to-VERIFY span of TRAIN_PHASES, so an export starts at MERGE.
     */
    val EXPORT_PHASES = listOf(MERGE, CONVERT, QUANTIZE, VERIFY)

    /**
     * These are in none of the lists, but first starts PROVISION, IMPORT and EVAL jobs with some
     * of them.
     */
    const val ADMISSION = "admission"
    const val HASHING = "hashing"
    const val COPYING = "copying"
    const val LOADING = "loading"
    const val GENERATING = "generating"

    /** The first phase a job of this kind reports while running. */
    fun first(kind: JobKind): String = when (kind) {
        JobKind.TRAIN -> PREPARE_DATA
        JobKind.EXPORT -> MERGE
        JobKind.PROVISION -> ADMISSION
        JobKind.IMPORT -> HASHING
        JobKind.EVAL -> LOADING
    }
}
