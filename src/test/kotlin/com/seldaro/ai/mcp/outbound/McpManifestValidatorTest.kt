package com.seldaro.ai.mcp.outbound

import org.junit.Assert.assertFalse
import org.junit.Test

class McpManifestValidatorTest {

    private val validator = McpManifestValidator(selfMcpPorts = setOf(19281))

    @Test
    fun plainHttpToBracketedIpv6LoopbackIsNotInsecure() {
        val manifest = McpServerManifest(
            id = "local",
            namespace = "local",
            displayName = "Local",
            transport = McpTransportSpec.Http(McpTransportKind.STREAMABLE_HTTP, "http://[::1]:8080/mcp"),
        )
        val rejections = validator.validate(manifest)
        assertFalse(rejections.toString(), rejections.any { it is McpManifestRejection.InsecureTransport })
    }
}
