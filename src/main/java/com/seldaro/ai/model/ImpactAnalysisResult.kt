/*
 * Summarizes a symbol's reference and caller counts, a risk label, and its top references and
 * callers.
 */
package com.seldaro.ai.model

data class ImpactAnalysisResult(
    val symbolName:     String,
    val directReferences: Int,
    val directCallers:    Int,
    val fileReferences:   Int,
    val riskLevel:      String,
    val topReferences:  List<CrossReferenceResult>,
    val topCallers:     List<CallGraphEntry>
)
