package com.seldaro.ai.training.spec

/**
 * The enum vocabularies and fixed values of the training spec.
 */
object SpecValues {
    /** The schema revision. */
    const val SPEC_REVISION = 0

    /** The schema id. */
    const val SCHEMA_ID = "https://ai.vendor.example/schemas/training-spec/v1.json"

    /** The JSON integer `spec_version` a document carries. */
    const val SPEC_VERSION = 1

    /**
     * These are the keys of FORMATS_FOR_OBJECTIVE. An objective added here has no accepted formats
     * until it also gets an entry there.
     */
    val OBJECTIVES = listOf("sft", "dpo", "kto", "orpo")

    val ADAPTERS = listOf("lora", "qlora", "dora", "full")

    /**
     * Every format is accepted by at least one objective in FORMATS_FOR_OBJECTIVE. "preference"
     * serves both dpo and orpo.
     */
    val DATASET_FORMATS =
        listOf("chat", "prompt_completion", "text", "preference", "unpaired_preference", "alpaca")

    /**
     * EXPORT_ARTIFACTS is the gguf subset of this list, minus gguf_lora.
     */
    val ARTIFACTS =
        listOf(
            "adapter", "merged_hf", "gguf_f16", "gguf_bf16", "gguf_q8_0",
            "gguf_q6_k", "gguf_q5_k_m", "gguf_q4_k_m", "gguf_lora",
        )

    /** The subset of [ARTIFACTS] that `export` produces. */
    val EXPORT_ARTIFACTS =
        listOf("gguf_f16", "gguf_bf16", "gguf_q8_0", "gguf_q6_k", "gguf_q5_k_m", "gguf_q4_k_m")

    /**
     * Backend ids are not profile ids: "hf-cuda" here corresponds to "hf-cu130" or "hf-cu126" in
     * PROFILES.
     */
    val BACKENDS = listOf("auto", "mlx", "hf-cuda", "hf-rocm", "hf-cpu")

    val PRESETS = listOf("quick", "balanced", "thorough")

    /** The hardware profile ids. */
    val PROFILES = listOf("auto", "mlx", "hf-cu130", "hf-cu126", "hf-rocm72", "hf-cpu")

    val OPTIMIZERS = listOf("auto", "adamw", "adamw_8bit", "adafactor", "sgd")

    val SCHEDULERS = listOf("cosine", "linear", "constant", "constant_with_warmup")

    val QUANT_TYPES = listOf("nf4", "fp4")

    val PRECISIONS = listOf("auto", "bf16", "fp16", "fp32")

    val LOSS_ON = listOf("assistant", "completion", "all")

    val OVERLENGTH = listOf("drop", "truncate")

    val TASKS = listOf("chat", "completion")

    val PREFERENCE_LOSS_TYPES = listOf("sigmoid", "ipo", "hinge", "robust")

    val MESSAGE_ROLES = listOf("system", "user", "assistant")

    val BASE_SOURCES = listOf("hf", "path", "registry")

    val DATA_SOURCES = listOf("path", "dataset", "hf")

    val EVAL_SOURCES = listOf("path", "dataset", "hf", "split", "none")

    val CHAT_TEMPLATE_SOURCES = listOf("base", "chatml", "inline")

    /** The dataset formats each objective accepts. */
    val FORMATS_FOR_OBJECTIVE =
        mapOf(
            "sft" to setOf("chat", "prompt_completion", "text", "alpaca"),
            "dpo" to setOf("preference"),
            "orpo" to setOf("preference"),
            "kto" to setOf("unpaired_preference"),
        )

    /**
     * matches() needs the whole string to match. Uppercase, abbreviated or 64-character shas do
     * not count as pinned.
     */
    private val HEX40 = Regex("[0-9a-f]{40}")

    /** Whether [revision] is pinned: a full lowercase 40-hex commit sha. */
    fun isPinnedRevision(revision: String?): Boolean = revision != null && HEX40.matches(revision)

    /** Default values for optional spec fields. */
    object Defaults {
        // Each default below must stay a member of its vocabulary list, e.g. TASK in TASKS.
        const val TASK = "chat"

        /** `loss_on`'s default for a dataset format: chat trains on the assistant turns,
         *  prompt/completion formats on the completion, everything else on all tokens. */
        fun lossOn(format: String?): String =
            when (format) {
                "chat" -> "assistant"
                "prompt_completion", "alpaca" -> "completion"
                else -> "all"
            }

        const val MAX_SEQ_LEN = 2048
        // "auto" and "balanced" must remain in BACKENDS and PRESETS.
        const val BACKEND = "auto"
        const val PRESET = "balanced"
        const val LORA_R = 16
        const val LORA_DROPOUT = 0.05
        const val REQUIRE_ACCELERATOR = true
        const val SEED = 42
        const val EVAL_EVERY_STEPS = 50
        const val SAMPLES_FROM_EVAL = 4
        const val BASELINE = true
        const val SAVE_EVERY_STEPS = 100
        const val KEEP_LAST = 2
        const val AUTO_RESUME = true
        const val MAX_AUTO_RESUMES = 3
        const val REGISTER = true

        /** Which artifacts a training run requests by default. */
        val ARTIFACTS = listOf("adapter", "gguf_q4_k_m")
    }
}
