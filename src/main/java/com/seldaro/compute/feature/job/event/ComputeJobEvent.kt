/*
 * Route path constants for the compute job API: one shared api prefix plus a suffix for each job
 * operation.
 */
package com.seldaro.compute.feature.job.event

public object ComputeJobEvent {
    public const val api: String = "/api/compute"
    public const val submitJob: String = "/jobs/submit"
    public const val bulkSubmitJob: String = "/jobs/bulk"
    public const val listJobs: String = "/jobs/list"
    public const val retrieveJob: String = "/jobs/retrieve"
    public const val cancelJob: String = "/jobs/cancel"
    public const val jobOutput: String = "/jobs/output"
    public const val jobLogs: String = "/jobs/logs"
    /**
     * This is the only route with a path template, so {jobId} must be replaced with a real id
     * before the path is used.
     */
    public const val jobLogsStream: String = "/jobs/{jobId}/logs/stream"
    public const val retryJob: String = "/jobs/retry"
    public const val stats: String = "/jobs/stats"
}
