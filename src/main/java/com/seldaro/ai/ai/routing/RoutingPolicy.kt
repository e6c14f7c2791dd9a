package com.seldaro.ai.ai.routing

/**
 * Auto-routing policies. `OFF` keeps the user's manual provider/model selection.
 * Anything else lets [AutoRouter] choose a target per turn.
 */
enum class RoutingPolicy(val displayName: String, val description: String) {
    OFF("Off", "Keep the manually selected provider and model."),
    LOCAL_PREFERRED("Prefer local", "Use a local model when possible; escalate to cloud for hard tasks."),
    LOCAL_ONLY("Local only", "Always use a local model. Never touch the cloud."),
    CLOUD_PREFERRED("Prefer cloud", "Use a cloud model by default; downgrade to a cheap one for trivial tasks."),
    CLOUD_ONLY("Cloud only", "Always use a cloud model. Never fall back to local.");

    companion object {
        /**
         * Any ordinal outside the entries, such as -1 or 5, falls back to LOCAL_PREFERRED rather
         * than OFF. Reordering entries changes what a stored ordinal maps to.
         */
        fun fromOrdinal(ordinal: Int): RoutingPolicy =
            entries.getOrElse(ordinal) { LOCAL_PREFERRED }
    }
}
