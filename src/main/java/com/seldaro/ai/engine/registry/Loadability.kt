package com.seldaro.ai.engine.registry

/**
 * A model's run-ability, turned into the refusal reasons the chat layer reports.
 * Each failure mode maps to a distinct [code] so callers can tell them apart.
 */
sealed interface Loadability {

    /**
     * Only runnable outcome. Example for sidecarOnly: a managed GGUF gives false, a managed
     * GGUF_SPLIT gives true, and any REFERENCE or RUN record gives true.
     */
    data class Available(
        val record: LocalModelRecord,
        /** Path of the weights to hand the engine. */
        val weightPath: String,
    ) : Loadability {
        /** True when the weights are not managed, or are split across shards. */
        val sidecarOnly: Boolean get() = record.location != ModelLocation.MANAGED || record.format == ModelFormat.GGUF_SPLIT

        override val code: String? get() = null
    }

    data class Changed(
        val record: LocalModelRecord,
        /** Human-readable detail of what changed. */
        val detail: String,
    ) : Loadability { override val code = "file_changed" }

    data class Missing(
        val record: LocalModelRecord,
        val missingPath: String,
    ) : Loadability { override val code = "file_missing" }

    /**
     * Carries only the id because no record matched it.
     */
    data class Unknown(val id: String) : Loadability {
        override val code = "model_not_found"
    }

    /** Still copying / hashing in — not runnable yet, but not an error. */
    data class Hashing(val record: LocalModelRecord) : Loadability {
        override val code = "model_hashing"
    }

    /**
     * Unlike the other refusals, the caller supplies the code here.
     */
    data class NotLoadable(
        val record: LocalModelRecord,
        override val code: String,
        val message: String,
        val hint: String? = null,
    ) : Loadability

    /**
     * Null only for Available, so a non-null code means the model was refused.
     */
    val code: String?
}
