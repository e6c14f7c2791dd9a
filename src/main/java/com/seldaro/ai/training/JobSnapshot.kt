package com.seldaro.ai.training

/** What an observer of a job sees at one moment: its summary, metric points, log tail and latest samples. */
data class JobSnapshot(
    val summary: TrainingJobSummary,
    val points: List<MetricPoint> = emptyList(),
    val logTail: List<String> = emptyList(),
    val samples: List<JobSample> = emptyList(),
)
