package com.seldaro.ai.ai.routing

import com.seldaro.ai.ai.ModelRegistry
import java.util.Locale

/**
 * Picks the best registered model for a provider + task class from [ModelRegistry].
 *
 * Selection: among non-deprecated models with [ModelRegistry.ModelInfo.supportsTools] for the
 * provider (and vision support, if required) —
 *  - **TRIVIAL / GENERAL / RESEARCH** → cheapest (by input price).
 *  - **CODING** → a coding-named model if one is registered (e.g. `codestral-*`), else strongest affordable.
 *  - **REASONING** → the most expensive non-premium `isReasoningModel` (ties → larger context),
 *    else strongest affordable.
 * Returns null only if the provider has no suitable registered model.
 */
object RegistryModelChooser {

    fun chooseCloudModel(providerId: String, taskClass: TaskClass, requireVision: Boolean = false): String? {
        // The persisted id is mapped first, because the registry keys some providers differently.
        val all = ModelRegistry.getByProvider(registryName(providerId))
            .filter { it.supportsTools && !it.isDeprecated() }
            .let { if (requireVision) it.filter { m -> m.supportsVision } else it }
        // An empty result returns null here, so the branches below only ever see a non-empty list.
        if (all.isEmpty()) return null

        val pick = when (taskClass) {
            TaskClass.REASONING -> reasoningPick(all)
            // When several coding-named models match, the first in registry order wins.
            TaskClass.CODING    -> all.firstOrNull { it.isCodingModel() } ?: strongestAffordable(all)
            TaskClass.TRIVIAL, TaskClass.GENERAL, TaskClass.RESEARCH ->
                all.minByOrNull { it.inputPricePerMToken }
        }
        return pick?.id
    }

    /** Most expensive non-premium reasoning model (larger context wins ties); else strongest affordable. */
    private fun reasoningPick(all: List<ModelRegistry.ModelInfo>): ModelRegistry.ModelInfo? =
        all.filter { it.isReasoningModel && it.inputPricePerMToken < PREMIUM_INPUT_PRICE }
            .maxWithOrNull(
                compareBy<ModelRegistry.ModelInfo> { it.inputPricePerMToken }.thenBy { it.contextWindowTokens }
            )
            ?: strongestAffordable(all)

    /** Most expensive model below the premium tier (don't escalate beyond it autonomously);
     *  if every candidate is premium, the cheapest of them. */
    private fun strongestAffordable(all: List<ModelRegistry.ModelInfo>): ModelRegistry.ModelInfo? =
        all.filter { it.inputPricePerMToken < PREMIUM_INPUT_PRICE }
            .maxByOrNull { it.inputPricePerMToken }
            ?: all.minByOrNull { it.inputPricePerMToken }

    /**
     * Map the persisted provider id to the registry's provider key. They don't line up 1:1
     * ("seldaro-hosted" and "claude" map to "anthropic"; "gemini" maps to "google").
     */
    internal fun registryName(providerId: String): String = when (providerId) {
        "claude", "seldaro-hosted" -> "anthropic"
        "gemini" -> "google"
        else -> providerId
    }

    /**
     * The comparison is strict, so a model priced exactly 5.0 counts as premium. With prices 0.5,
     * 3 and 15, the strongest affordable pick is 3. With only 15 and 75, it falls back to 15.
     */
    private const val PREMIUM_INPUT_PRICE = 5.0

    private fun ModelRegistry.ModelInfo.isCodingModel(): Boolean {
        // Id and display name are joined and lowercased so a match in either one counts.
        val n = (id + " " + displayName).lowercase()
        return "codestral" in n || "coder" in n || "code-" in n
    }

    /**
     * Notes that flag a model as retired/superseded. The registry keeps them for backward lookup;
     * auto-choice must never pick one.
     */
    private fun ModelRegistry.ModelInfo.isDeprecated(): Boolean {
        val n = notes.lowercase()
        // "prefer " keeps its trailing space, so words like "preferred" do not flag a model.
        return "deprecated" in n || "retired" in n || "prefer " in n
    }
}
