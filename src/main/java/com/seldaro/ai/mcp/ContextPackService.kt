package com.seldaro.ai.mcp

import com.seldaro.ai.model.FileStructureEntry

/** Name of the latest-starting named symbol whose line range contains [line], or null if none does. */
fun enclosingSymbolName(structure: List<FileStructureEntry>, line: Int): String? =
    structure.mapNotNull { entry ->
        val start = entry.lineNumber ?: return@mapNotNull null
        // Without an end line, the symbol covers only its start line.
        val end = entry.endLine ?: start
        if (start <= line && line <= end && entry.name.isNotBlank()) entry.name to start else null
    }
        .maxByOrNull { it.second }
        ?.first
