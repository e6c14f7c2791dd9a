/*
 * Builds a cost-savings report from a list of logged model calls: each call is priced twice, once
 * at what it actually cost and once at what its tokens would have cost on a single reference
 * model, with both results in INR paise. `compute` makes three separate passes over the calls,
 * grouping by model key, by provider and by source. Each pass runs the same two per-call pricing
 * helpers, so the totals agree across the breakdowns. Model pricing comes from `ModelRegistry`,
 * and `formatInrMinor` turns paise amounts into display strings.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.db.ModelCallRecord

/**
 * Pure, Android-free savings calculator over the [ModelCallRecord] log.
 *
 * It takes the persisted call log as input and returns an immutable report comparing:
 *  - **Actual spend**: what the user really paid (zero for on-device calls; catalog USD → INR
 *    for known cloud models; `0` for models without catalogued pricing — see
 *    [ModelRegistry.estimateCost]).
 *  - **Frontier baseline**: what those same tokens *would have* cost on a single reference
 *    frontier cloud model (Claude Sonnet 4.6 by default) had every call gone cloud.
 *
 * Every call, of every source, is aggregated identically.
 *
 * Device-local models are ₹0 strictly.
 */
object SavingsCalculator {

    /**
     * If this ID is not found in `ModelRegistry`, every baseline is zero and the report shows the
     * raw ID as the reference name.
     */
    const val FRONTIER_REFERENCE_MODEL_ID = "claude-sonnet-4-6"

    /** Prices are quoted in USD per 1M tokens; convert to INR paise (minor units). */
    const val USD_TO_INR = 86.0

    /**
     * The summed totals equal the sums of each breakdown list, because every list is built from
     * the same per-call helpers.
     */
    data class Savings(
        val totalCalls: Long,
        val localCalls: Long,
        val cloudCalls: Long,
        val totalInputTokens: Long,
        val totalOutputTokens: Long,
        /** Actual spend in INR paise (100 paise = ₹1). Zero for on-device + unpriced models. */
        val actualCostMinor: Long,
        /** What the same tokens would have cost on [frontierReferenceModelId], INR paise. */
        val frontierBaselineCostMinor: Long,
        /** `frontierBaseline - actual`, floored at zero. INR paise. */
        val savedMinor: Long,
        /** Share of calls served on-device, 0–100. */
        val localCallPct: Int,
        val byModel: List<ModelBreakdown>,
        val byProvider: List<ProviderBreakdown>,
        val bySource: List<SourceBreakdown>,
        val frontierReferenceModelId: String,
        val frontierReferenceModelName: String,
        /** Always `true` — every figure is an estimate. */
        val isEstimate: Boolean,
    ) {
        /**
         * An empty report has every count and cost at zero and empty lists, but it still names the
         * reference model.
         */
        val isEmpty: Boolean get() = totalCalls == 0L
    }

    data class ModelBreakdown(
        val modelId: String,
        val displayName: String,
        val providerId: String,
        val isLocal: Boolean,
        val calls: Long,
        val inputTokens: Long,
        val outputTokens: Long,
        val actualCostMinor: Long,
        val baselineCostMinor: Long,
    )

    data class ProviderBreakdown(
        val providerId: String,
        val isLocal: Boolean,
        val calls: Long,
        val actualCostMinor: Long,
        val baselineCostMinor: Long,
    )

    data class SourceBreakdown(
        val source: String,
        val calls: Long,
        val actualCostMinor: Long,
        val baselineCostMinor: Long,
    )

    fun compute(
        calls: List<ModelCallRecord>,
        referenceModelId: String = FRONTIER_REFERENCE_MODEL_ID,
    ): Savings {
        /**
         * The reference model is looked up once and reused for every call's baseline. A null
         * result makes all baselines zero.
         */
        val reference = ModelRegistry.get(referenceModelId)
        val referenceName = reference?.displayName ?: referenceModelId

        /**
         * This returns early, so the grouping below always sees at least one call.
         */
        if (calls.isEmpty()) {
            return Savings(
                totalCalls = 0L,
                localCalls = 0L,
                cloudCalls = 0L,
                totalInputTokens = 0L,
                totalOutputTokens = 0L,
                actualCostMinor = 0L,
                frontierBaselineCostMinor = 0L,
                savedMinor = 0L,
                localCallPct = 0,
                byModel = emptyList(),
                byProvider = emptyList(),
                bySource = emptyList(),
                frontierReferenceModelId = referenceModelId,
                frontierReferenceModelName = referenceName,
                isEstimate = true,
            )
        }

        /**
         * Calls with the same modelId but a different provider or local flag land in separate
         * rows. `LinkedHashMap` keeps the order in which keys first appear.
         */
        data class ModelKey(val modelId: String, val providerId: String, val isLocal: Boolean)
        val modelGroups = LinkedHashMap<ModelKey, MutableList<ModelCallRecord>>()
        for (c in calls) {
            modelGroups.getOrPut(ModelKey(c.modelId, c.providerId, c.isLocal)) { mutableListOf() }.add(c)
        }

        var totalCalls = 0L
        var localCalls = 0L
        var totalIn = 0L
        var totalOut = 0L
        var actual = 0L
        var baseline = 0L

        val byModel = ArrayList<ModelBreakdown>(modelGroups.size)
        for ((key, records) in modelGroups) {
            var inTok = 0L
            var outTok = 0L
            var actMinor = 0L
            var baseMinor = 0L
            for (c in records) {
                // Each call is priced once here, and that price feeds both the per-model sums and
                // the overall totals.
                val a = actualCostMinor(c)
                val b = baselineCostMinor(c, reference)
                inTok += c.inputTokens
                outTok += c.outputTokens
                actMinor += a
                baseMinor += b
                totalCalls++
                if (c.isLocal) localCalls++
                totalIn += c.inputTokens
                totalOut += c.outputTokens
                actual += a
                baseline += b
            }
            // The display name falls back to the raw modelId when the registry does not know the
            // model.
            val infoName = ModelRegistry.get(key.modelId)?.displayName ?: key.modelId
            byModel += ModelBreakdown(
                modelId = key.modelId,
                displayName = infoName,
                providerId = key.providerId,
                isLocal = key.isLocal,
                calls = records.size.toLong(),
                inputTokens = inTok,
                outputTokens = outTok,
                actualCostMinor = actMinor,
                baselineCostMinor = baseMinor,
            )
        }
        /**
         * Rows are sorted by baseline cost, then by call count. The sort is stable, so full ties
         * keep their first-seen order.
         */
        byModel.sortWith(compareByDescending<ModelBreakdown> { it.baselineCostMinor }.thenByDescending { it.calls })

        /**
         * Costs are recomputed per call rather than reused from the model rows. The helpers depend
         * only on the call and the reference, so the sums match.
         */
        val providerAcc = LinkedHashMap<String, ProviderAcc>()
        for (c in calls) {
            val acc = providerAcc.getOrPut(c.providerId) { ProviderAcc(isLocal = c.isLocal) }
            // A provider stays local only if every one of its calls is local. For example, one
            // cloud call among ten local ones marks the provider as not local.
            acc.isLocal = acc.isLocal && c.isLocal
            acc.calls++
            acc.actual += actualCostMinor(c)
            acc.baseline += baselineCostMinor(c, reference)
        }
        val byProvider = providerAcc.entries.map { (provider, a) ->
            ProviderBreakdown(
                providerId = provider,
                isLocal = a.isLocal,
                calls = a.calls,
                actualCostMinor = a.actual,
                baselineCostMinor = a.baseline,
            )
        }.sortedWith(compareByDescending<ProviderBreakdown> { it.baselineCostMinor }.thenByDescending { it.calls })

        /**
         * Source rows are ordered only by call count, unlike the model and provider rows.
         */
        val sourceAcc = LinkedHashMap<String, MutableCostAcc>()
        for (c in calls) {
            val acc = sourceAcc.getOrPut(c.source) { MutableCostAcc() }
            acc.calls++
            acc.actual += actualCostMinor(c)
            acc.baseline += baselineCostMinor(c, reference)
        }
        val bySource = sourceAcc.entries.map { (source, a) ->
            SourceBreakdown(source = source, calls = a.calls, actualCostMinor = a.actual, baselineCostMinor = a.baseline)
        }.sortedByDescending { it.calls }

        /**
         * When actual spend exceeds the baseline, for example because the reference is cheaper,
         * the reported saving is zero rather than negative.
         */
        val saved = (baseline - actual).coerceAtLeast(0L)
        /**
         * Integer division truncates, so 2 local calls out of 3 give 66, not 67.
         */
        val localPct = if (totalCalls == 0L) 0 else ((localCalls * 100L) / totalCalls).toInt()

        return Savings(
            totalCalls = totalCalls,
            localCalls = localCalls,
            cloudCalls = totalCalls - localCalls,
            totalInputTokens = totalIn,
            totalOutputTokens = totalOut,
            actualCostMinor = actual,
            frontierBaselineCostMinor = baseline,
            savedMinor = saved,
            localCallPct = localPct,
            byModel = byModel,
            byProvider = byProvider,
            bySource = bySource,
            frontierReferenceModelId = referenceModelId,
            frontierReferenceModelName = referenceName,
            isEstimate = true,
        )
    }

    /** Actual spend for one call, INR paise. On-device is strictly ₹0; unpriced cloud models are treated as ₹0. */
    private fun actualCostMinor(call: ModelCallRecord): Long {
        // Local calls are never sent to the registry for pricing.
        if (call.isLocal) return 0L
        // Token counts are narrowed to Int for the registry call. A null price (an unpriced model)
        // falls through to zero spend.
        val usd = ModelRegistry.estimateCost(call.modelId, call.inputTokens.toInt(), call.outputTokens.toInt())
        return usd?.let(::usdToInrMinor) ?: 0L
    }

    /** What this call's tokens would cost on the frontier [reference] model, INR paise. */
    private fun baselineCostMinor(call: ModelCallRecord, reference: ModelRegistry.ModelInfo?): Long {
        // Without a reference model there is no baseline to compare against.
        if (reference == null) return 0L
        // Prices are per million tokens. With prices of 3 and 15, 1,000 input tokens and 500
        // output tokens give (3,000 + 7,500) / 1,000,000 = 0.0105 USD.
        val usd =
            (call.inputTokens * reference.inputPricePerMToken + call.outputTokens * reference.outputPricePerMToken) /
                1_000_000.0
        return usdToInrMinor(usd)
    }

    internal fun usdToInrMinor(usd: Double): Long {
        // Zero and negative amounts map to zero paise.
        if (usd <= 0.0) return 0L
        // Adding 0.5 before truncating rounds half up. For example, 0.0105 USD × 86 × 100 = 90.3,
        // plus 0.5 is 90.8, which becomes 90 paise.
        return (usd * USD_TO_INR * 100.0 + 0.5).toLong()
    }

    /** Format an INR-minor-unit amount for display, e.g. 91_266 → "₹912.66". */
    fun formatInrMinor(amountMinor: Long): String {
        val negative = amountMinor < 0
        // The absolute value of Long.MIN_VALUE has no positive Long, so that single case is
        // clamped to Long.MAX_VALUE.
        val abs = if (amountMinor == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(amountMinor)
        val whole = abs / 100L
        // Padding keeps single-digit paise two wide, so 905 is formatted as "₹9.05".
        val frac = (abs % 100L).toString().padStart(2, '0')
        val wholeStr = groupThousands(whole)
        return "${if (negative) "-" else ""}₹$wholeStr.$frac"
    }

    /**
     * Digits are grouped in threes from the right. For example, 1234567 has a 1-digit head, so the
     * output is "1", then ",234", then ",567".
     */
    private fun groupThousands(value: Long): String {
        val raw = value.toString()
        if (raw.length <= 3) return raw
        val sb = StringBuilder()
        val headLen = raw.length % 3
        var i = 0
        if (headLen > 0) {
            sb.append(raw, 0, headLen)
            i = headLen
            if (raw.length > headLen) sb.append(',')
        }
        while (i < raw.length) {
            sb.append(raw, i, i + 3)
            i += 3
            if (i < raw.length) sb.append(',')
        }
        return sb.toString()
    }

    /**
     * This accumulator holds the running sums for each source during the third pass.
     */
    private class MutableCostAcc {
        var calls = 0L
        var actual = 0L
        var baseline = 0L
    }

    /**
     * `isLocal` starts from the provider's first call and is then ANDed with each later call's
     * flag.
     */
    private class ProviderAcc(var isLocal: Boolean) {
        var calls = 0L
        var actual = 0L
        var baseline = 0L
    }
}
