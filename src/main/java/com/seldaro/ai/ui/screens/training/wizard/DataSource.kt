package com.seldaro.ai.ui.screens.training.wizard

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Where the wizard's training dataset comes from.
 */
internal enum class DataSource(val label: String) {
    FILE("File"),
    REGISTERED("Registered dataset"),
    HUGGING_FACE("Hugging Face"),
    HOST_PATH("Path on the host"),
    ;

    /**
     * of never returns HOST_PATH. A missing, non-primitive or unknown source also falls back to
     * FILE.
     */
    companion object {
        /** Maps the train ref's source to a choice; a "path" source opens on [FILE]. */
        fun of(train: JsonObject?): DataSource = when ((train?.get("source") as? JsonPrimitive)?.content) {
            "dataset" -> REGISTERED
            "hf" -> HUGGING_FACE
            "path" -> FILE
            else -> FILE
        }
    }
}
