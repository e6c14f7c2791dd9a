package com.seldaro.ai.ui.screens.training.wizard

/**
 * The base-model tab strip — Recommended / Hugging Face / Local folder / My models.
 */
internal enum class BaseTab(val label: String) {
    RECOMMENDED("Recommended"),
    HUGGING_FACE("Hugging Face"),
    LOCAL_FOLDER("Local folder"),
    MY_MODELS("My models"),
    ;

    /**
     * A null or unrecognized source, such as a draft with no base chosen yet, opens on
     * RECOMMENDED.
     */
    companion object {
        /** Derives the initial tab from the draft's current base-model source. */
        fun forSource(source: String?): BaseTab = when (source) {
            "hf" -> HUGGING_FACE
            "path" -> LOCAL_FOLDER
            "registry" -> MY_MODELS
            else -> RECOMMENDED
        }
    }
}
