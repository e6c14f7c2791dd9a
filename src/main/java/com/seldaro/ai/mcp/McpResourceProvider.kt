/*
 * Suspending source that lists resources and templates, and reads one URI's content, which may be
 * null.
 */
package com.seldaro.ai.mcp

interface McpResourceProvider {
  suspend fun listResources(): List<McpResource>
  suspend fun listResourceTemplates(): List<McpResourceTemplate>
  suspend fun readResource(uri: String): ResourceContent?
}
