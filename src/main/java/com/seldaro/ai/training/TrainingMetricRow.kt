package com.seldaro.ai.training

/**
 * One row of a training job's curve: a [MetricPoint] for charting, plus the
 * attributes the cross-job comparison needs (resource metrics) and the bookkeeping
 * ([jobId], [attempt]) that ties it to the job.
 */
data class TrainingMetricRow(
    val id: Long? = null,
    val jobId: String,
    val attempt: Int,
    val step: Long,
    val kind: String,
    val loss: Double? = null,
    val lr: Double? = null,
    val gradNorm: Double? = null,
    val tokensSeen: Long? = null,
    val tokPerSec: Double? = null,
    val peakMemBytes: Long? = null,
    val createdAt: Long,
) {
    /** The chart-level view shared with the live curve. */
    fun toPoint(): MetricPoint = MetricPoint(step, kind, loss, lr, gradNorm, tokPerSec)

    /**
     * Allowed values for [kind]. The field is a plain String, so nothing here rejects other
     * values; compare against these constants rather than retyping the literals.
     */
    companion object {
        const val KIND_TRAIN = "train"
        const val KIND_EVAL = "eval"
        const val KIND_BASELINE = "baseline"
        const val KIND_FINAL = "final"
    }
}
