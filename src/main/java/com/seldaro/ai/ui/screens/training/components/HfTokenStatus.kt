package com.seldaro.ai.ui.screens.training.components

/**
 * Where this host believes its Hugging Face token comes from, for the
 * per-capability checklist rows. Presence only.
 */
internal enum class HfTokenStatus(val label: String) {
    STORED("stored"),
    ENVIRONMENT("from environment"),
    NOT_SET("not set");

    /**
     * environmentName returns HF_TOKEN_ALIAS even when neither variable is set.
     */
    companion object {
        /** The host's secret alias — shown verbatim in the checklist. */
        const val HF_TOKEN_ALIAS = "HF_TOKEN"

        /**
         * Derived from the stored token and the environment check.
         * HUGGINGFACE_TOKEN in the environment wins, then a stored token,
         * then HF_TOKEN in the environment.
         */
        fun of(stored: String?, environmentHas: (String) -> Boolean): HfTokenStatus = when {
            // The order matters: HUGGINGFACE_TOKEN beats a stored token, and a stored token beats
            // HF_TOKEN. A blank stored value counts as absent.
            environmentHas("HUGGINGFACE_TOKEN") -> ENVIRONMENT
            !stored.isNullOrBlank() -> STORED
            environmentHas("HF_TOKEN") -> ENVIRONMENT
            else -> NOT_SET
        }

        /** Which variable the environment supplies (error copy names it). */
        fun environmentName(environmentHas: (String) -> Boolean): String =
            if (environmentHas("HUGGINGFACE_TOKEN")) "HUGGINGFACE_TOKEN" else HF_TOKEN_ALIAS
    }
}
