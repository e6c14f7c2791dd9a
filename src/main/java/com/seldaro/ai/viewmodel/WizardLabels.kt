/*
 * Turns raw spec ids into wizard display text, one function per kind of id; matching is exact and
 * case-sensitive, so an id such as "HF-CUDA" skips the labels and falls through to the fallback.
 */
package com.seldaro.ai.viewmodel

// Display labels for spec ids; unknown ids are shown as they are.
object WizardLabels {
    /**
     * The hf- prefix is dropped from labels, so CUDA, ROCm and CPU read as the accelerator alone.
     */
    fun backend(id: String) = when (id) {
        "auto" -> "Automatic"
        "hf-cuda" -> "CUDA"
        "hf-rocm" -> "ROCm"
        "mlx" -> "MLX (Apple silicon)"
        "hf-cpu" -> "CPU (opt-in)"
        else -> id
    }

    fun objective(id: String) = when (id) {
        "sft" -> "SFT — supervised fine-tuning"
        "orpo" -> "ORPO — preference, no reference model"
        "dpo" -> "DPO — preference pairs"
        "kto" -> "KTO — thumbs up / down"
        else -> id
    }

    fun adapter(id: String) = when (id) {
        "lora" -> "LoRA"
        "dora" -> "DoRA"
        "qlora" -> "QLoRA (4-bit base)"
        "full" -> "Full fine-tune"
        else -> id
    }

    fun format(id: String) = when (id) {
        "chat" -> "Chat (messages)"
        "alpaca" -> "Alpaca"
        "text" -> "Plain text"
        "prompt_completion" -> "Prompt → completion"
        "preference" -> "Preference pairs"
        "unpaired_preference" -> "Unpaired preference"
        else -> id
    }

    /**
     * GGUF labels keep the quantisation name in the id's lower case; only q4_k_m is marked for
     * chat.
     */
    fun artifact(id: String) = when (id) {
        "adapter" -> "Adapter (LoRA weights)"
        "merged_hf" -> "Merged weights (HF)"
        "gguf_q4_k_m" -> "GGUF q4_k_m (chat)"
        "gguf_q5_k_m" -> "GGUF q5_k_m"
        "gguf_q6_k" -> "GGUF q6_k"
        "gguf_q8_0" -> "GGUF q8_0"
        "gguf_f16" -> "GGUF f16"
        "gguf_bf16" -> "GGUF bf16"
        "gguf_lora" -> "GGUF LoRA adapter"
        else -> id
    }

    /**
     * Labels are the id capitalised; any other preset id is returned as given.
     */
    fun preset(id: String) = when (id) {
        "quick" -> "Quick"
        "thorough" -> "Thorough"
        "balanced" -> "Balanced"
        else -> id
    }
}
