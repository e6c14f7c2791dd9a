/*
 * Enumerates three grant scopes: provider and tool alone, or with a path or a host.
 */
package com.seldaro.ai.agent

enum class GrantScope { ProviderTool, ProviderToolPath, ProviderToolHost }
