package com.seldaro.compute.feature.node.event

/**
 * Paths below start with a slash and leave out the api base; joined with it they give e.g.
 * /api/compute/nodes/poll.
 */
object ComputeNodeEvent {

    // Base path of the compute API
    const val api = "/api/compute"

    // 1. Registration
    const val registerNode = "/nodes/register"

    // Key Rotation
    const val rotateKey = "/nodes/rotate-key"

    // 2. Heartbeat & Telemetry
    const val heartbeat = "/nodes/heartbeat"

    // 3. Job Acquisition
    const val pollJobs = "/nodes/poll"

    // 4. Result Submission
    const val submitResult = "/nodes/result"

    // Push all logs at once
    const val pushLogs = "/nodes/logs"

    // 5. Management & Sync
    const val listNodes = "/nodes/list"
    const val deleteNode = "/nodes/delete"

    // 6. Node Lifecycle Management
    const val pauseNode  = "/nodes/pause"
    const val resumeNode = "/nodes/resume"
    const val drainNode  = "/nodes/drain"

}
