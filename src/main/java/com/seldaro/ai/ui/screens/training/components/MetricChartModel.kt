package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.viewmodel.WizardFormat
import kotlin.math.abs
import kotlin.math.ln

/**
 * Data-only model of a training run's chart: the train/eval/baseline series,
 * the axes, the scale transforms, and the scrub readout.
 */
data class MetricChartModel(
    val train: List<MetricPoint>,
    val eval: List<MetricPoint>,
    val baseline: Double?,
    val logScale: Boolean,
) {
    /**
     * A baseline alone still counts as empty, so nearest() returns null.
     */
    val isEmpty get() = train.isEmpty() && eval.isEmpty()

    val minStep: Long get() = (train + eval).minOfOrNull { it.step } ?: 0L
    /**
     * Forcing maxStep above minStep keeps x() from dividing by zero; a single point at step 10
     * gives minStep 10, maxStep 11 and x(10) = 0.0.
     */
    val maxStep: Long get() = (train + eval).maxOfOrNull { it.step }
        ?.coerceAtLeast(minStep + 1) ?: minStep + 1

    /** The y extents; log scale floors at [MIN_LOG_VALUE] because ln(0) is -inf
     *  and one zero loss must not blank the whole chart. */
    val minValue: Double
        get() {
            val all = values()
            val raw = all.minOrNull() ?: 0.0
            return if (logScale) raw.coerceAtLeast(MIN_LOG_VALUE)
            // A little headroom under the lowest value so the points
            // never sit flush on the axis.
            else (raw - abs(raw) * 0.05).let { if (raw >= 0) it.coerceAtLeast(0.0) else it }
        }
    /**
     * Equal or absent values still get a nonzero range of 1.0.
     */
    val maxValue: Double
        get() = (values().maxOrNull() ?: 1.0).let { max ->
            if (max <= minValue) minValue + 1.0 else max
        }

    /** The vertical fraction (0.0 = minValue) for a value under the model's scale. */
    fun y(value: Double): Double {
        if (logScale) {
            val cv = value.coerceAtLeast(MIN_LOG_VALUE)
            val lo = ln(minValue)
            val hi = ln(maxValue)
            if (hi <= lo) return 0.5
            return (ln(cv) - lo) / (hi - lo)
        }
        val range = maxValue - minValue
        return if (range <= 0) 0.5 else (value - minValue) / range
    }

    /** The x fraction for a step. */
    fun x(step: Long): Double =
        (step - minStep).toDouble() / (maxStep - minStep).toDouble()

    /**
     * Including the baseline keeps its line inside the y range.
     */
    private fun values(): List<Double> =
        (train + eval).mapNotNull { it.loss }.filter { it.isFinite() } +
            listOfNotNull(baseline)

    /** The readout at a scrub position (0.0..1.0 across the chart width) —
     *  the nearest plotted point by step. */
    fun nearest(fraction: Double): Readout? {
        if (isEmpty) return null
        // toLong truncates, so steps 0..100 at fraction 0.505 target step 50.
        val target = minStep + ((maxStep - minStep) * fraction.coerceIn(0.0, 1.0)).toLong()
        val trainPoint = train.minByOrNull { abs(it.step - target) }
        val evalPoint = eval.minByOrNull { abs(it.step - target) }
        // The closer of the two nearest steps wins, and train wins ties; the other series
        // contributes a loss only if it has a point at that exact step.
        val step = listOfNotNull(trainPoint?.step, evalPoint?.step)
            .minByOrNull { abs(it - target) } ?: return null
        return Readout(
            step = step,
            trainLoss = trainPoint?.takeIf { it.step == step }?.loss,
            evalLoss = evalPoint?.takeIf { it.step == step }?.loss,
            tokPerSec = trainPoint?.takeIf { it.step == step }?.tokPerSec,
        )
    }

    data class Readout(
        val step: Long,
        val trainLoss: Double?,
        val evalLoss: Double?,
        val tokPerSec: Double?,
    ) {
        fun text(): String = buildString {
            append("step ").append(step)
            trainLoss?.let { append(" · loss ").append(WizardFormat.loss(it)) }
            evalLoss?.let { append(" · eval ").append(WizardFormat.loss(it)) }
            // Throughput is shown truncated to a whole number.
            tokPerSec?.let { append(" · ").append(it.toLong()).append(" tok/s") }
        }
    }

    companion object {
        /** Decimation target for each plotted series. */
        const val MAX_POINTS = 500

        /** ln's floor for the log scale; one zero loss must not -inf the chart. */
        const val MIN_LOG_VALUE = 1e-4

        /**
         * Builds the chart model from persisted points: points with missing or
         * non-finite losses are dropped so one inf/NaN can't destroy the axes;
         * train and eval/final points are sorted by step and thinned, and a
         * missing baseline falls back to the last "baseline" point.
         */
        fun of(points: List<MetricPoint>, baseline: Double?, logScale: Boolean): MetricChartModel {
            // Only points with a non-null, finite loss survive.
            val finite = points.filter { (it.loss?.isFinite() ?: true) && it.loss != null }
            val train = finite.filter { it.kind == "train" }.sortedBy { it.step }
            val eval = finite.filter { it.kind == "eval" || it.kind == "final" }.sortedBy { it.step }
            val base = (baseline ?: finite.lastOrNull { it.kind == "baseline" }?.loss)
                ?.takeIf { it.isFinite() }
            return MetricChartModel(thin(train), thin(eval), base, logScale)
        }

        /** Evenly samples a series down to [MAX_POINTS], always keeping the last point. */
        fun thin(points: List<MetricPoint>): List<MetricPoint> {
            if (points.size <= MAX_POINTS) return points
            // With 1000 points the stride is about 2.004, so indices 0 to 998 are sampled, the
            // last point is appended, and distinctBy drops it if its step was already sampled.
            val stride = points.size / (MAX_POINTS - 1.0)
            val sampled = (0 until MAX_POINTS - 1).map { points[(it * stride).toInt()] }
            return (sampled + points.last()).distinctBy { it.step }
        }
    }
}
