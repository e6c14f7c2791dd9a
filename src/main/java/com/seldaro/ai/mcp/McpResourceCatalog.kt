package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.StateFlow

/**
 * Refreshable catalog of context resources. Deprecated resources stay in [resources]
 * but are left out of [advertised].
 */
interface McpResourceCatalog {
  val resources: StateFlow<List<ContextResource>>
  val version: StateFlow<Long>
  fun find(uri: String): ContextResource?
  suspend fun refresh(reason: String)
  /**
   * Reads the current value of resources on each call and keeps their order, so later refreshes
   * are not reflected in a list already returned.
   */
  fun advertised(): List<ContextResource> = resources.value.filterNot { it.deprecated }
}

/** The fields that make up a resource's declaration. */
fun ContextResource.declaration(): List<Any?> = listOf(
  uri,
  name,
  description,
  mimeType,
  provider,
  aliases,
  deprecated
)

/** The fields that make up a prompt's declaration. */
fun ContextPrompt.declaration(): List<Any?> = listOf(
  name,
  description,
  arguments,
  category,
  provider
)
