package com.seldaro.ai.ai

/**
 * Background on the bundled models, their training and datasets.
 */
object SeldaroModelInfo {

    /** Active production model identifier. */
    const val ACTIVE_PRODUCTION_ID: String = "seldaro-base-v1-q4_k_m"

    /** Display name of the active production model. */
    const val ACTIVE_PRODUCTION_NAME: String = "Seldaro Pro v1"

    /** Name of the base model the production model is fine-tuned from. */
    const val ACTIVE_PRODUCTION_BASE: String = "Qwen 2.5 3B Instruct"

    /**
     * Free text meant for display. It is not a parseable date.
     */
    const val ACTIVE_PRODUCTION_TRAINING_DATE: String = "TBD — see training/README.md"

    /** Approximate training tokens. */
    const val ACTIVE_PRODUCTION_TRAINING_TOKENS: String = "~10B (LoRA r64/α128, 3 epochs)"

    /** Public research / transparency model. */
    const val RESEARCH_MODEL_ID: String = "seldaro-research-125m-q4_k_m"

    /**
     * Display name paired with RESEARCH_MODEL_ID.
     */
    const val RESEARCH_MODEL_NAME: String = "Seldaro Research v1 (125M)"

    /**
     * Human-readable summary for display. Nothing parses the architecture or token figures out of
     * it, so edit it as prose.
     */
    const val RESEARCH_MODEL_DETAILS: String =
        "GPT-2-style decoder, 12L/768H/12H, RoPE + RMSNorm + SwiGLU, trained from random " +
            "init on ~3B tokens of TinyStories + Wiki + StackExchange. Quality is modest — " +
            "this is a transparency artefact, not the main chat model."

    /** Where the research weights are published. */
    const val RESEARCH_WEIGHTS_URL: String = "https://huggingface.co/example-org/Research-125M"

    /** Where the training recipes live. */
    const val TRAINING_REPO_URL: String = "https://github.com/example-org/ai/tree/main/training"

    /** One upstream training dataset with its license and attribution link. */
    data class TrainingDataset(
        val name: String,
        val license: String,
        val url: String,
        val note: String = ""
    )

    /** Datasets sampled into the base run. */
    val TRAINING_DATASETS: List<TrainingDataset> = listOf(
        TrainingDataset(
            name = "allenai/dolma",
            license = "ODC-By 1.0",
            url = "https://huggingface.co/datasets/allenai/dolma",
            note = "General corpus; includes CC-BY / CC-BY-SA content — preserve attribution."
        ),
        TrainingDataset(
            name = "LDJnr/Capybara",
            license = "Apache-2.0",
            url = "https://huggingface.co/datasets/LDJnr/Capybara",
            note = "Multi-turn reasoning / instruction data (permissive)."
        )
    )
}
