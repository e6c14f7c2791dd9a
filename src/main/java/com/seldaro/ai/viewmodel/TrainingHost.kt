package com.seldaro.ai.viewmodel

/**
 * Where a training job runs: [Local] runs on this device; [Remote] runs on the target named by
 * [Remote.target].
 */
sealed interface TrainingHost {
    /** Key identifying the host (`"local"` or `"target:<name>"`). */
    val key: String

    /** Run on this device. */
    data object Local : TrainingHost {
        override val key = "local"
    }

    /** Run on [target]. */
    data class Remote(val target: String) : TrainingHost {
        override val key = "target:$target"
    }

    companion object {
        /** Rebuilds a [TrainingHost] from its persisted [key], or null if unrecognised. */
        fun fromKey(key: String?): TrainingHost? = when {
            key == null -> null
            key == Local.key -> Local
            // A bare "target:" gives null rather than Remote with an empty name. Only the first
            // prefix is removed, so Remote(t).key round-trips.
            key.startsWith("target:") -> key.removePrefix("target:").ifEmpty { null }?.let(::Remote)
            else -> null
        }
    }
}
