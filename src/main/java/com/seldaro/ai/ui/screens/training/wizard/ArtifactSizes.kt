package com.seldaro.ai.ui.screens.training.wizard

import com.seldaro.ai.training.MemoryFitEstimator

/**
 * Export-size estimates for the wizard's artifacts. Quantized artifacts reuse [MemoryFitEstimator]'s per-quantization byte widths.
 */
internal object ArtifactSizes {
    /**
     * @param artifact an artifact wire name
     * @param params   the model's parameter count
     * @param loraR    the LoRA rank — drives the adapter artifacts' size
     * @return an estimated size in bytes, or null when the artifact is unknown
     */
    fun bytes(artifact: String, params: Long, loraR: Int = 16): Long? {
        // Example: 1,000,000,000 params at rank 32 gives 0.0052 x 1e9 x 2 x 2 = 20,800,000 bytes;
        // toLong truncates any fractional byte.
        val p = params.toDouble()
        // Adapter artifacts scale with rank: 0.0052 x params x 2 B/param at r=16, scaled by (rank / 16).
        val adapterBytes = (0.0052 * p * (loraR / 16.0) * 2.0).toLong()
        // Names that match no branch and are absent from QUANT_BYTES_PER_PARAM yield null.
        return when (artifact) {
            "gguf_lora", "adapter" -> adapterBytes
            // The full merged checkpoint at ~2 bytes/param.
            "merged_hf" -> (p * 2.0).toLong()
            else -> MemoryFitEstimator.QUANT_BYTES_PER_PARAM[artifact]?.let { (p * it).toLong() }
        }
    }
}
