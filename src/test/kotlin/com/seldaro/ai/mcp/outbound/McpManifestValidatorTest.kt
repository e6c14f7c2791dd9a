/*
 * Checks two rules of the outbound MCP manifest validator. Plain HTTP to the bracketed IPv6
 * loopback is not flagged as insecure. A discovered stdio manifest that launches this app's own
 * binary in MCP stdio mode is flagged as a connection to itself.
 */
package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.ProviderOrigin
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class McpManifestValidatorTest {

    /**
     * The port set lets the validator spot this app's own MCP ports. Port 8080, used below, is not
     * in it.
     */
    private val validator = McpManifestValidator(selfMcpPorts = setOf(19281))

    @Test
    fun plainHttpToBracketedIpv6LoopbackIsNotInsecure() {
        // [::1] is the IPv6 loopback address written in URL brackets, and plain http to it must
        // not be rejected as insecure.
        val manifest = McpServerManifest(
            id = "local",
            namespace = "local",
            displayName = "Local",
            transport = McpTransportSpec.Http(McpTransportKind.STREAMABLE_HTTP, "http://[::1]:8080/mcp"),
        )
        val rejections = validator.validate(manifest)
        // The rejection list is the failure message, so a failing run shows what was reported.
        assertFalse(rejections.toString(), rejections.any { it is McpManifestRejection.InsecureTransport })
    }

    @Test
    fun stdioManifestWithThisAppsEntryKeyIsASelfConnection() {
        // The id, the namespace and the launched binary all name this app, and the argument asks
        // for MCP over stdio.
        val manifest = McpServerManifest(
            id = "seldaro-ai",
            namespace = "seldaro-ai",
            displayName = "Seldaro AI",
            transport = McpTransportSpec.Stdio("/opt/seldaro-ai/bin/seldaro-ai", listOf("--mcp-stdio")),
            origin = ProviderOrigin.DISCOVERED,
        )
        val rejections = validator.validate(manifest)
        assertTrue(rejections.toString(), rejections.any { it is McpManifestRejection.SelfConnection })
    }
}
