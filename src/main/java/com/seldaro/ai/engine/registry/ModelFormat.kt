/*
 * Lists the weight formats. Each entry uses the same string for serialization (@SerialName) and
 * for manual lookup (wire); Loadability treats GGUF_SPLIT weights as sidecar-only.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModelFormat(val wire: String) {
    @SerialName("gguf")
    GGUF("gguf"),
    @SerialName("gguf-split")
    GGUF_SPLIT("gguf-split"),
    @SerialName("safetensors-dir")
    SAFETENSORS_DIR("safetensors-dir"),
    @SerialName("mlx")
    MLX("mlx"),
    @SerialName("onnx")
    ONNX("onnx"),
    @SerialName("safetensors")
    SAFETENSORS("safetensors");

    companion object {
        /**
         * Returns null for a null or unrecognized string, so callers must handle an unknown format
         * themselves.
         */
        fun fromWire(value: String?): ModelFormat? = entries.firstOrNull { it.wire == value }
    }
}
