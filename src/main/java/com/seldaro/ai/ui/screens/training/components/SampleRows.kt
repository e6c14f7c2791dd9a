/*
 * Turns a run's stored API data into SampleRow lists, with one row per prompt and each model's
 * output beneath it. Train-kind runs go through forTrainJob, which looks up prompts from the run
 * spec with specPrompts and the ratable model with chatModelOf. Compare runs go through
 * forCompareJob instead. isCompare picks which path fits a summary, and no state is kept between
 * calls.
 */
package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Joins one run's samples into per-prompt [SampleRow] groups — pure
 * functions over the API data.
 */
object SampleRows {

    /**
     * Used when a tuned output's prompt id does not resolve to an eval-set prompt, so that output
     * can't be rated here.
     */
    private const val NO_PROMPT_REASON =
        "the prompt of an eval-set sample is not recorded; rate it from Compare"

    /** The run's chat model: the first output that isn't an adapter/merged
     *  artifact. */
    fun chatModelOf(summary: TrainingJobSummary): String? =
        summary.outputModelIds.firstOrNull { it.substringAfterLast("__") !in setOf("adapter", "merged") }

    /** Eval-set prompts, index-addressable by `spec-<n>` prompt ids. */
    fun specPrompts(spec: JsonObject?): List<List<PromptMessage>> {
        // Reads spec.evaluation.samples.prompts; a missing level or a wrong JSON type at any step
        // yields an empty list.
        val prompts = ((spec?.get("evaluation") as? JsonObject)
            ?.get("samples") as? JsonObject)
            ?.get("prompts") as? JsonArray
            ?: return emptyList()
        // Each entry maps to exactly one list, empty if it isn't an array, so position n still
        // lines up with prompt id spec-n.
        return prompts.map { list ->
            ((list as? JsonArray) ?: emptyList()).mapNotNull { el ->
                val msg = el as? JsonObject ?: return@mapNotNull null
                // A message without a primitive role or content is dropped rather than discarding
                // the whole prompt.
                val role = (msg["role"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val content = (msg["content"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                PromptMessage(role, content)
            }
        }
    }

    /** Sample rows for a Train-kind run. */
    fun forTrainJob(
        summary: TrainingJobSummary,
        spec: JsonObject?,
        samples: List<JobSample>,
    ): List<SampleRow> {
        val specPrompts = specPrompts(spec)
        val chatModel = chatModelOf(summary)
        // groupBy keeps the order in which each prompt id first appears, so rows follow the sample
        // order.
        return samples.groupBy { it.promptId }.map { (promptId, group) ->
            val index = promptId.takeIf { it.startsWith("spec-") }
                ?.removePrefix("spec-")?.toIntOrNull()
            // For "spec-2" this reads specPrompts[2]; any other id, or an index past the end,
            // leaves the prompt null.
            val prompt = index?.let { specPrompts.getOrNull(it) }
            SampleRow(
                promptId = promptId,
                prompt = prompt,
                outputs = group.sortedBy { if (it.variant == "base") 0 else 1 }.map { s ->
                    val reason = when {
                        // The checks run in order, so a base output gets this reason even when the
                        // chat model or prompt is also missing.
                        s.variant != "tuned" -> "only the tuned model's outputs are rated"
                        chatModel == null -> "this run registered no chat model"
                        prompt == null -> NO_PROMPT_REASON
                        else -> null
                    }
                    // modelId holds the chat model only when no reason applies; otherwise it is
                    // null and the reason is set.
                    SampleOutput(
                        variant = s.variant,
                        text = s.text,
                        modelId = if (reason == null) chatModel else null,
                        notRatableReason = reason,
                    )
                },
            )
        }
    }

    /** Sample rows for an Eval-kind (Compare) run. */
    fun forCompareJob(stored: List<ModelTestSample>): List<SampleRow> =
        stored.groupBy { it.prompt }.entries.mapIndexed { i, (prompt, group) ->
            SampleRow(
                promptId = "p${i + 1}",
                prompt = prompt,
                outputs = group.map { s ->
                    SampleOutput(
                        variant = s.modelId,
                        text = s.output,
                        modelId = s.modelId,
                        compareModelId = s.compareModelId,
                    )
                },
            )
        }

    /**
     * Only JobKind.EVAL counts as a Compare run.
     */
    fun isCompare(summary: TrainingJobSummary): Boolean = summary.kind == JobKind.EVAL
}
