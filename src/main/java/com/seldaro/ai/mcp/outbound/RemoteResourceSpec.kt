/*
 * Holds a resource's uri, name, description and MIME type as required non-null strings.
 */
package com.seldaro.ai.mcp.outbound

data class RemoteResourceSpec(
    val uri: String,
    val name: String,
    val description: String,
    val mimeType: String,
)
