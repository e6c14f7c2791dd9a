package com.seldaro.ai.agent

/**
 * What a tool reaches.
 */
enum class Capability {
    /** Reads a path. */
    PATH_READ,

    /** Writes a path. */
    PATH_WRITE,

    /** Deletes a path. */
    PATH_DELETE,

    /** Spawns a process. */
    PROCESS_EXEC,

    /** Reaches the network. */
    NETWORK_EGRESS,

    /** Reads the index. */
    INDEX_READ,

    /** Writes the index. */
    INDEX_WRITE,

    /** Tenant-scoped reads. */
    TENANT_READ,

    /** Tenant-scoped writes. */
    TENANT_WRITE,

    /** Reads a secret. */
    SECRET_READ,

    /** Spawns an agent. */
    AGENT_SPAWN,

    /** Reaches something none of the other capabilities name. */
    OPAQUE,
}
