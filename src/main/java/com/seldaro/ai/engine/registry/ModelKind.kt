/*
 * Lists what a record holds: a base model, an adapter in one of three forms, or merged weights.
 * Each entry uses one wire string for serialization and lookup.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModelKind(val wire: String) {
    @SerialName("model")
    MODEL("model"),
    @SerialName("adapter_gguf")
    ADAPTER_GGUF("adapter_gguf"),
    @SerialName("adapter_peft")
    ADAPTER_PEFT("adapter_peft"),
    @SerialName("adapter_mlx")
    ADAPTER_MLX("adapter_mlx"),
    @SerialName("merged_hf")
    MERGED_HF("merged_hf");

    companion object {
        /**
         * An unrecognized or null value falls back to MODEL, unlike the format and location
         * lookups, which return null.
         */
        fun fromWire(value: String?): ModelKind =
            entries.firstOrNull { it.wire == value } ?: MODEL
    }
}
