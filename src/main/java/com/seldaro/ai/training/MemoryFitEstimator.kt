/*
 * Estimates peak training memory and disk footprint for a training spec and model size, then
 * grades the peak against available memory. The JSON overload reads the spec with fallback
 * defaults into a MemoryFitInput and passes it to the direct overload. The direct overload adds
 * weights, gradients and optimizer state, activations, logits, an optional reference model and a
 * fixed overhead, then scales the total. The disk size is worked out separately in diskBytes from
 * the same inputs. Both totals are multiplied by the same fragmentation factor.
 */
package com.seldaro.ai.training

import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure, deterministic RAM/VRAM/disk estimator for a training spec and model size.
 */
object MemoryFitEstimator {

    const val GIB: Long = 1024L * 1024L * 1024L
    /**
     * Multiplies both the peak and the disk totals, so each grows by 10%.
     */
    private const val FRAGMENTATION = 1.10
    /**
     * The trainable share at LoRA rank 16; loraTrainable scales it linearly with the rank.
     */
    private const val LORA_TRAINABLE_FRACTION_R16 = 0.0052
    private const val QLORA_BYTES_PER_PARAM = 0.56
    /**
     * Added once to the peak, whatever the model size.
     */
    private const val FRAMEWORK_OVERHEAD: Long = 1L * 1024L * 1024L * 1024L
    private const val DEFAULT_VOCAB = 128_000

    /** Typical bytes per parameter for each deployed quant (for disk accounting). */
    val QUANT_BYTES_PER_PARAM: Map<String, Double> = mapOf(
        "gguf_f16" to 2.0,
        "gguf_bf16" to 2.0,
        "gguf_q8_0" to 1.07,
        "gguf_q6_k" to 0.82,
        "gguf_q5_k_m" to 0.72,
        "gguf_q4_k_m" to 0.61,
    )

    /** Classifies an estimate against the available memory, minus a reserve. */
    fun verdict(
        estimate: Estimate,
        availableBytes: Long?,
        reserveBytes: Long = 0,
    ): FitVerdict {
        if (availableBytes == null) return FitVerdict.UNKNOWN
        val effective = availableBytes - reserveBytes
        // Example: 16 GiB available with a 2 GiB reserve leaves 14 GiB, so a 13 GiB peak fits but
        // is over the 85% cutoff of 11.9 GiB and is graded TIGHT.
        if (effective <= 0 || estimate.peakBytes > effective) return FitVerdict.DOES_NOT_FIT
        return if (estimate.peakBytes > effective * 0.85) FitVerdict.TIGHT else FitVerdict.FITS
    }

    /** Direct-input estimate. */
    fun estimate(input: MemoryFitInput): Estimate {
        // Clamping to at least one keeps the cube root and every product positive for zero or
        // negative counts.
        val n = input.paramCount.coerceAtLeast(1L).toDouble()
        val adapter = input.adapter
        val fullFt = adapter == "full"
        val qlora = adapter == "qlora"
        // Confidence rises only when both hidden size and layer count are given; the vocab size
        // has no effect on it.
        val haveArch = input.arch.hiddenSize != null && input.arch.numLayers != null
        val hidden = (input.arch.hiddenSize ?: heuristicHidden(n)).toDouble()
        val layers = (input.arch.numLayers ?: heuristicLayers(n)).toDouble()
        val vocab = (input.arch.vocabSize ?: DEFAULT_VOCAB).toDouble()

        val weightsBytes = (if (qlora) QLORA_BYTES_PER_PARAM else 2.0) * n
        val trainableParams = if (fullFt) n else loraTrainable(n, input.loraR)
        val optBytes = optimizerBytesPerParam(input.optimizer)
        // Each trainable parameter costs its optimizer bytes plus 2 for full fine-tuning or 8 for
        // any other adapter.
        val gradsAndOpt = trainableParams * (optBytes + if (fullFt) 2.0 else 8.0)

        // All three objectives double the batch, but only dpo and kto can add the reference model
        // below.
        val preferenceObjective = input.objective in setOf("dpo", "kto", "orpo")
        val isPreference = input.objective == "dpo" || input.objective == "kto"
        val effectiveBatch = input.perDeviceBatchSize.coerceAtLeast(1) *
            if (preferenceObjective) 2 else 1
        val tokens = effectiveBatch.toDouble() * input.maxSeqLen.coerceAtLeast(1)
        val activationsBytes = if (input.gradientCheckpointing) {
            // Example: hidden 4096, 2048 tokens and 32 layers give about 0.82 GB with
            // checkpointing and about 8.5 GiB without.
            hidden * tokens * 2.0 * layers + hidden * tokens * 34.0
        } else {
            hidden * tokens * 34.0 * layers
        }
        // At 2048 tokens and the default vocab this is about 1.05 GB.
        val logitsBytes = tokens * vocab * 4.0 // fp32 logits
        val refModelBytes = if (fullFt && isPreference) n * 2.0 else 0.0

        val peak = ((weightsBytes + gradsAndOpt + activationsBytes + logitsBytes +
                refModelBytes + FRAMEWORK_OVERHEAD) * FRAGMENTATION).roundToLong()

        return Estimate(
            peakBytes = peak,
            diskBytes = diskBytes(input, n, trainableParams, optBytes),
            paramCount = null,
            confidence = if (haveArch) EstimateConfidence.MEDIUM else EstimateConfidence.LOW,
            basis = if (haveArch) "params×method heuristic with architecture hints"
            else "params×method heuristic",
        )
    }

    /** Estimate from a raw spec JSON object; missing or mistyped fields fall back to defaults. */
    fun estimate(
        spec: JsonObject,
        paramCount: Long,
        arch: ArchHints = ArchHints(),
    ): Estimate {
        val method = spec.obj("method")
        val hyper = spec.obj("hyperparameters")
        val output = spec.obj("output")
        // Non-string entries are dropped, and an empty array stays empty; the default list applies
        // only when the key is missing or is not an array.
        val artifacts = (output?.get("artifacts") as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
        } ?: listOf("adapter", "gguf_q4_k_m")

        val input = MemoryFitInput(
            paramCount = paramCount,
            objective = method.str("objective") ?: "sft",
            adapter = method.str("adapter") ?: "lora",
            maxSeqLen = (spec.obj("dataset").num("max_seq_len") ?: 2048).toInt(),
            perDeviceBatchSize = (hyper.num("per_device_batch_size") ?: 1).toInt(),
            gradientCheckpointing = (hyper?.get("gradient_checkpointing") as? JsonPrimitive)
                ?.content?.toBooleanStrictOrNull() ?: true,
            optimizer = hyper.str("optimizer") ?: "auto",
            loraR = (method.obj("lora").num("r") ?: 16).toInt(),
            artifacts = artifacts,
            keepLast = (spec.obj("checkpointing").num("keep_last") ?: 2).toInt(),
            keepMerged = "merged_hf" in artifacts,
            arch = arch,
        )
        return estimate(input)
    }

    // ── internals ──

    private fun JsonElement?.obj(key: String): JsonObject? =
        ((this as? JsonObject)?.get(key)) as? JsonObject

    private fun JsonObject?.str(key: String): String? =
        ((this?.get(key)) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Quoted numbers are rejected, and null or non-numeric content gives null, so the caller's
     * default is used.
     */
    private fun JsonObject?.num(key: String): Double? =
        ((this?.get(key)) as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toDoubleOrNull()

    private fun diskBytes(
        input: MemoryFitInput,
        n: Double,
        trainableParams: Double,
        optBytes: Double,
    ): Long {
        val fullFt = input.adapter == "full"
        val weightsF16 = 2.0 * n
        // The resume state is charged for each kept checkpoint, and keepLast is clamped to at
        // least 1.
        val resume = if (fullFt) (optBytes + 2.0) * n else (optBytes + 4.0) * trainableParams
        val quants = input.artifacts.filter { it in QUANT_BYTES_PER_PARAM }
        val merged = if (quants.isNotEmpty() || input.keepMerged) weightsF16 else 0.0
        val casts = if (quants.isNotEmpty()) weightsF16 else 0.0
        // gguf_f16 is left out of this sum, so its size is counted only through the casts term.
        val gguf = quants.filter { it != "gguf_f16" }.sumOf { (QUANT_BYTES_PER_PARAM[it] ?: 0.0) * n }
        // The adapter export is charged at 2 bytes per trainable parameter.
        val loraGguf = if ("gguf_lora" in input.artifacts) trainableParams * 2.0 else 0.0
        return ((weightsF16 + resume * input.keepLast.coerceAtLeast(1) + merged +
                casts + gguf + loraGguf) * FRAGMENTATION).roundToLong()
    }

    /**
     * Example: 7e9 parameters at r=32 give 7e9 × 0.0052 × 2 ≈ 72.8M trainable.
     */
    private fun loraTrainable(n: Double, r: Int) =
        n * LORA_TRAINABLE_FRACTION_R16 * (r.coerceAtLeast(1) / 16.0)

    /**
     * An unknown optimizer name falls into the 8-byte branch.
     */
    private fun optimizerBytesPerParam(optimizer: String): Double = when (optimizer) {
        "adamw_8bit" -> 2.0
        "adafactor", "sgd" -> 4.0
        else -> 8.0 // adamw / auto / anything else: assume fp32 states
    }

    // Crude n≈12·L·H² heuristics, only when no architecture hints are given.
    private fun heuristicHidden(n: Double): Int =
        max(256.0, Math.cbrt(n / 0.12)).roundToLong().toInt()

    /**
     * Example: 7e9 parameters give a hidden size of 3878 and 39 layers, and 12·39·3878² is about
     * 7.04e9.
     */
    private fun heuristicLayers(n: Double): Int =
        max(2.0, heuristicHidden(n) / 100.0).roundToLong().toInt()
}
