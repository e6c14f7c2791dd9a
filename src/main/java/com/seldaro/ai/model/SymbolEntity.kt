/*
 * Describes a symbol by owning file, name, kind, line span, signature and optional parent symbol,
 * plus the id inherited from Identifiable.
 */
package com.seldaro.ai.model

interface SymbolEntity : Identifiable {
    val fileId: Long
    val name: String
    val kind: String
    val lineNumber: Int?
    val signature: String?
    val endLine: Int?
    val parentSymbolId: Long? // null if top-level
}
