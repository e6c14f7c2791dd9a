package com.seldaro.ai.training

/**
 * Direct estimator input. `artifacts` lists requested deployments (matching `output.artifacts`);
 * `keepMerged` adds a merged 16-bit HF checkpoint to disk accounting.
 */
data class MemoryFitInput(
    val paramCount: Long,
    val objective: String = "sft",
    val adapter: String = "lora",
    val maxSeqLen: Int = 2048,
    val perDeviceBatchSize: Int = 1,
    val gradientCheckpointing: Boolean = true,
    val optimizer: String = "auto",
    val loraR: Int = 16,
    val artifacts: List<String> = listOf("adapter", "gguf_q4_k_m"),
    val keepLast: Int = 2,
    val keepMerged: Boolean = false,
    val arch: ArchHints = ArchHints(),
)
