/*
 * Carries the app policy in force; fromRemote tells a remotely supplied policy apart from the
 * built-in default.
 */
package com.seldaro.ai

data class EffectiveAppPolicy(
    val minVersion: String,
    val recommendedVersion: String?,
    val agentExecutionEnabled: Boolean,
    val notice: String?,
    val fromRemote: Boolean,
) {
    companion object {
        /**
         * Built-in fallback: agents enabled, no notice, and recommended version taken from
         * SeldaroAiIdentity.
         */
        val COMPILED_IN = EffectiveAppPolicy(
            minVersion = "0.0.0",
            recommendedVersion = SeldaroAiIdentity.RECOMMENDED_VERSION,
            agentExecutionEnabled = true,
            notice = null,
            fromRemote = false,
        )
    }
}
