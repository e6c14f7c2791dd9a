/*
 * Tells which search path found a hybrid result: embedding, text, or both.
 */
package com.seldaro.ai.indexer

enum class SemanticMatchType { SEMANTIC, TEXT, BOTH }
