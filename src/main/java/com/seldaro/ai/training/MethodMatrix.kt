/*
 * Decides whether a backend/objective/adapter combination may be trained by walking a nested map
 * from backend to objective to methods. Each missing level returns a denial naming that level.
 * allows keeps only the flag.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable(with = MethodMatrixSerializer::class)
data class MethodMatrix(
    val backends: Map<String, Map<String, ObjectiveMethods>> = emptyMap(),
) {
    fun check(backend: String, objective: String, adapter: String): MethodCheck {
        val objectives = backends[backend]
            ?: return MethodCheck(
                allowed = false,
                reason = "no training method was verified on backend $backend on this host",
            )
        val methods = objectives[objective]
            ?: return MethodCheck(
                allowed = false,
                reason = "$objective was not verified on $backend on this host",
            )
        // A missing adapter entry counts as denied, the same as an explicit false.
        if (methods.adapters[adapter] == true) {
            return MethodCheck(allowed = true, experimental = methods.experimental)
        }
        // A recorded per-adapter reason is used before the generic message, and the experimental
        // flag is still reported when the combination is denied.
        val reason = methods.reasons[adapter]
            ?: "the $objective/$adapter micro-train did not pass on $backend on this host"
        return MethodCheck(allowed = false, reason = reason, experimental = methods.experimental)
    }

    fun allows(backend: String, objective: String, adapter: String): Boolean =
        check(backend, objective, adapter).allowed
}
