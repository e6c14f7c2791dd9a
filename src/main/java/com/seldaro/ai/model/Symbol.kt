/*
 * Implements SymbolEntity as a data class; id defaults to 0 and nullable fields to null, so only
 * fileId, name and kind are required.
 */
package com.seldaro.ai.model

data class Symbol(
    override val id: Long = 0,
    override val fileId: Long,
    override val name: String,
    override val kind: String,
    override val lineNumber: Int? = null,
    override val signature: String? = null,
    override val endLine: Int? = null,
    override val parentSymbolId: Long? = null,
) : SymbolEntity
