package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.ProviderOrigin

/**
 * Decides whether a manifest may install.
 */
class McpManifestValidator(
    /** Ports this application's own MCP server listens on. */
    private val selfMcpPorts: Set<Int>,

    /**
     * The key this application writes into client configs. Matched against
     * the manifest's id and namespace.
     */
    private val selfClientEntryKey: String = "seldaro-ai",
) {

    fun validate(manifest: McpServerManifest): List<McpManifestRejection> {
        val rejections = mutableListOf<McpManifestRejection>()

        if (!McpNamespace.isValid(manifest.namespace)) {
            rejections += McpManifestRejection.BadNamespace(manifest.namespace)
        }

        when (val transport = manifest.transport) {
            is McpTransportSpec.Http -> rejections += validateHttp(transport.url, manifest)
            is McpTransportSpec.Stdio -> rejections += validateStdio(transport, manifest)
        }
        return rejections
    }

    private fun validateHttp(url: String, manifest: McpServerManifest): List<McpManifestRejection> {
        val out = mutableListOf<McpManifestRejection>()
        val parts = parseHttpUrl(url)
        if (parts == null) {
            out += McpManifestRejection.UnsupportedScheme(url)
            return out
        }
        val (https, host, port) = parts

        if (isLoopback(host) && port != null && port in selfMcpPorts) {
            out += McpManifestRejection.SelfConnection(url)
        }

        // Our own entry is also recognised by its id or namespace, not only its URL.
        if (manifest.id == selfClientEntryKey || manifest.namespace == selfClientEntryKey) {
            out += McpManifestRejection.SelfConnection(url)
        }

        if (!https && !isLoopback(host)) {
            out += McpManifestRejection.InsecureTransport(url)
        }
        return out
    }

    private fun validateStdio(
        transport: McpTransportSpec.Stdio,
        manifest: McpServerManifest,
    ): List<McpManifestRejection> {
        val out = mutableListOf<McpManifestRejection>()

        if (transport.command.isBlank()) {
            out += McpManifestRejection.EmptyCommand("A stdio server needs a command.")
            return out
        }

        if (manifest.id == selfClientEntryKey || manifest.namespace == selfClientEntryKey) {
            out += McpManifestRejection.SelfConnection(transport.command)
        }

        // We refuse shell-by-string, not stdio. Only servers adopted from
        // another client's config are checked for the shell one-liner shape.
        if (manifest.origin == ProviderOrigin.DISCOVERED && looksLikeShellOneLiner(transport)) {
            out += McpManifestRejection.ShellOneLiner(transport.command)
        }
        return out
    }

    private fun looksLikeShellOneLiner(transport: McpTransportSpec.Stdio): Boolean {
        val command = transport.command.trim()
        val base = command.substringAfterLast('/').substringAfterLast('\\')
        if (base in SHELLS) {
            return transport.args.any { it == "" || it == "" || it == "" || it == "" }
        }
        return command.any { it in SHELL_METACHARACTERS }
    }

    private companion object {
        private val SHELLS = setOf("", "bash", "", "fish", "dash", "cmd", "", "powershell", "")
        private val SHELL_METACHARACTERS = charArrayOf().toSet()
    }
}
