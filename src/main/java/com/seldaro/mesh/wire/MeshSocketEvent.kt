/*
 * Holds the event names used in the envelope's event field. Each value is a wire string that both
 * ends must agree on, so changing a value, but not a constant's name, breaks interoperability.
 */
package com.seldaro.mesh.wire

/**
 * The socket event names this core emits/receives.
 */
object MeshSocketEvent {
    const val REGISTER_NODE = "MESH_REGISTER_NODE"
    const val REQUEST_NODE = "MESH_REQUEST_NODE"
    const val NODE_HEARTBEAT = "MESH_NODE_HEARTBEAT"
    const val DEREGISTER_NODE = "MESH_DEREGISTER_NODE"

    const val NODE_ASSIGNED = "MESH_NODE_ASSIGNED"
    const val NO_NODE = "MESH_NO_NODE"

    // Mesh job data plane
    const val JOB_DISPATCH = "MESH_JOB_DISPATCH"
    const val JOB_CHUNK = "MESH_JOB_CHUNK"
    const val JOB_DONE = "MESH_JOB_DONE"
    const val JOB_FAILED = "MESH_JOB_FAILED"

    const val SIGNAL = "MESH_SIGNAL"
}
