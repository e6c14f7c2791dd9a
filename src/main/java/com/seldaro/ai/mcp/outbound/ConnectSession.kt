/*
 * Opens one manifest's client session through the factory and returns the factory's Result
 * unchanged.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun connectSession(
    factory: McpClientSessionFactory,
    manifest: McpServerManifest,
): Result<McpClientSession> = factory.connect(manifest)
