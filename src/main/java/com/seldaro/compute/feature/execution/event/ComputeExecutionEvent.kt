/*
 * Holds route path strings: a compute API prefix and two execution listing paths.
 */
package com.seldaro.compute.feature.execution.event

object ComputeExecutionEvent {
    const val api = "/api/compute"
    const val listByJob = "/executions/by-job"
    const val listByNode = "/executions/by-node"
}
