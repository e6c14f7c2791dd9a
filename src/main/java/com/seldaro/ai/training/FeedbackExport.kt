package com.seldaro.ai.training

/**
 * The result of exporting a set of labeled [ModelTestSample]s into a training dataset.
 *
 * @property format the [FeedbackExportFormat] the rows were built in.
 * @property jsonl newline-delimited JSON rows (one object per line, trailing newline).
 *   Empty when nothing qualified. The dataset's `format` is taken from [datasetFormat].
 * @property rows number of training rows produced.
 * @property usedSampleIds the labeled-sample ids that contributed at least one row.
 * @property skipped number of labeled samples that yielded no row (e.g. a BAD
 *   verdict with no correction in SFT mode, or an empty prompt).
 */
data class FeedbackExport(
    val format: FeedbackExportFormat,
    val jsonl: String,
    val rows: Int,
    val usedSampleIds: List<Long>,
    val skipped: Int,
) {
    /** The dataset format value for these rows. */
    val datasetFormat: String get() = format.datasetFormat
}
