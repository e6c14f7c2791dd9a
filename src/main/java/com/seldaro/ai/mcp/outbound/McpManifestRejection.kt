package com.seldaro.ai.mcp.outbound

/**
 * Why a manifest was refused.
 */
sealed interface McpManifestRejection {

    val message: String

    /**
     * This server runs `command` in a shell. Adopted configs get no such
     * shape: only a direct, reviewable command.
     */
    data class ShellOneLiner(val command: String) : McpManifestRejection {
        override val message = buildString {
            append("Refusing to run '")
            append(command)
            append("' for a server adopted from another client's config. ")
            append("A shell one-liner is arbitrary code with none of the ")
            append("argument structure the consent fingerprint depends on.")
        }
    }

    /** Describes — and would re-admit — this app's own MCP server. */
    data class SelfConnection(val url: String) : McpManifestRejection {
        override val message = "'$url' is this app's own MCP server. " +
            "Connecting to ourselves fans our own tools back in through the remote path, once per hop, forever."
    }

    /** Plaintext HTTP to a host that is not this device. */
    data class InsecureTransport(val url: String) : McpManifestRejection {
        override val message = "'$url' is plaintext HTTP to a non-loopback host. " +
            "Tool arguments and results would cross the network in the clear."
    }

    data class BadNamespace(val namespace: String) : McpManifestRejection {
        override val message = "Namespace '$namespace' is not ${McpNamespace.PATTERN.pattern}."
    }

    data class EmptyCommand(val reason: String) : McpManifestRejection {
        override val message = reason
    }

    data class UnsupportedScheme(val url: String) : McpManifestRejection {
        override val message = "'$url' is not an http(s) URL."
    }
}
