package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.engine.registry.LocalModelRecord

// One chain node. A resolved model carries its record; an unresolved `hf:` base stub carries
// only `baseRef`.
data class LineageNode(val id: String, val record: LocalModelRecord?, val baseRef: String? = null)
