package com.seldaro.ai.training

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Turns labeled [ModelTestSample]s into a training-ready JSONL payload.
 *
 * ## Formats
 *  - [FeedbackExportFormat.SFT] -> chat rows `{"messages": [... , assistant]}`.
 *    Each labeled sample yields at most one row: its `correction` if non-blank,
 *    else its recorded `output` when the tech judged it GOOD. Samples with an
 *    empty prompt or no usable response are skipped.
 *  - [FeedbackExportFormat.PREFERENCE] -> DPO/KTO rows
 *    `{"prompt":[...],"chosen":[...],"rejected":[...]}`. Two sources, de-duped:
 *      1. For each sample carrying a BAD verdict plus a non-blank `correction`
 *         that differs from its `output`: prompt = the sample's prompt,
 *         chosen = correction, rejected = the model's bad output.
 *      2. For each prompt that has at least one GOOD verdict and at least one
 *         BAD verdict (with a differing output): chosen/rejected are the tech's
 *         preferred (GOOD) output and the bad output, across all such pairs.
 *
 * Rows within an export are de-duped.
 */
object FeedbackDatasetExporter {

    /** Compact, stable serialization so identical rows collapse in the de-dup set. */
    private val LineJson = Json { encodeDefaults = true }

    /** Build the export for [samples] in the requested [format]. */
    fun export(samples: List<ModelTestSample>, format: FeedbackExportFormat): FeedbackExport {
        // Deterministic ordering so the same records always produce the same JSONL.
        val ordered = samples.sortedWith(compareBy({ it.createdAt }, { it.id ?: Long.MAX_VALUE }))

        // Insertion-ordered, so rows keep the sorted sample order and a repeated row is stored
        // once; rows counts distinct lines.
        val lines = LinkedHashSet<String>()
        val usedIds = LinkedHashSet<Long>()
        // Tracked by sample rather than id, so samples without an id still stop counting as
        // skipped.
        val usedSamples = HashSet<ModelTestSample>()

        fun emit(row: JsonObject, vararg contributedBy: ModelTestSample) {
            lines.add(LineJson.encodeToString(JsonObject.serializer(), row))
            // A sample counts as used even when its row duplicated an earlier one and was dropped.
            contributedBy.forEach { s -> usedSamples += s; s.id?.let { usedIds += it } }
        }

        when (format) {
            FeedbackExportFormat.SFT -> {
                for (s in ordered) {
                    val correction = s.correction?.takeIf { it.isNotBlank() }
                    val assistant = correction
                        ?: s.output.takeIf { s.verdict == Verdict.GOOD && it.isNotBlank() }
                    if (assistant == null || s.prompt.isEmpty()) continue
                    val row = buildJsonObject {
                        put("messages", messages(s.prompt + PromptMessage("assistant", assistant)))
                    }
                    emit(row, s)
                }
            }

            FeedbackExportFormat.PREFERENCE -> {
                // BAD + correction: the human-corrected answer is chosen, the model's answer rejected.
                for (s in ordered) {
                    val correction = s.correction?.takeIf { it.isNotBlank() } ?: continue
                    // Equal texts would make chosen and rejected the same answer.
                    if (s.verdict != Verdict.BAD || correction == s.output || s.prompt.isEmpty()) continue
                    emit(preferenceRow(s.prompt, chosen = correction, rejected = s.output), s)
                }

                // GOOD + BAD on the same prompt: the tech's preferred output chosen, bad rejected.
                // Samples are grouped by their full prompt; only prompts with both polarities qualify.
                val byPrompt = ordered
                    .filter { it.prompt.isNotEmpty() }
                    .groupBy { it.prompt }
                // groupBy keeps first-seen prompt order, so the output stays deterministic.
                for ((prompt, group) in byPrompt) {
                    val goods = group.filter { it.verdict == Verdict.GOOD }
                    val bads = group.filter { it.verdict == Verdict.BAD }
                    // Every GOOD and BAD pairing yields a row: 2 GOOD and 3 BAD distinct outputs
                    // give 6 rows.
                    for (g in goods) {
                        for (b in bads) {
                            if (g.output == b.output) continue
                            emit(preferenceRow(prompt, chosen = g.output, rejected = b.output), g, b)
                        }
                    }
                }
            }
        }

        // Nothing qualified gives "" rather than a lone newline; otherwise every line, the last
        // included, ends in a newline.
        val jsonl = if (lines.isEmpty()) "" else lines.joinToString(separator = "\n", postfix = "\n")
        return FeedbackExport(
            format = format,
            jsonl = jsonl,
            rows = lines.size,
            usedSampleIds = usedIds.toList(),
            skipped = ordered.count { it !in usedSamples },
        )
    }

    /**
     * Chosen and rejected are each a single assistant message; the prompt carries the
     * conversation.
     */
    private fun preferenceRow(prompt: List<PromptMessage>, chosen: String, rejected: String): JsonObject =
        buildJsonObject {
            put("prompt", messages(prompt))
            put("chosen", messages(listOf(PromptMessage("assistant", chosen))))
            put("rejected", messages(listOf(PromptMessage("assistant", rejected))))
        }

    /** Render a [PromptMessage] list as the JSON array training rows expect (role/content). */
    private fun messages(messages: List<PromptMessage>): JsonArray =
        JsonArray(
            messages.map { m ->
                JsonObject(
                    linkedMapOf(
                        "role" to JsonPrimitive(m.role),
                        "content" to JsonPrimitive(m.content),
                    ),
                )
            },
        )
}
