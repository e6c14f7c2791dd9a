package com.seldaro.ai.training

import com.seldaro.ai.runtime.LlamaPaths

/**
 * Resolved configuration for launching the trainer's Python process.
 */
data class TrainerLaunch(
    val python: String,
    /** PYTHONPATH root for the trainer. */
    val pythonPath: String,
    val profile: String,
    val lockSha256: String,
    /** Additional environment variables for the trainer process. */
    val extraEnv: Map<String, String>,
    /** The bundled llama.cpp tree, or null when none is available. */
    val llama: LlamaPaths?,
)
