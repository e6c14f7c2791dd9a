/*
 * Holds one build file's path, type and dependency list; it is private to this file.
 */
package com.seldaro.ai.mcp

private data class BuildFileEntry(val path: String, val type: String, val dependencies: List<String>)
