/*
 * Directed link from one file to another, stored as a pair of file ids.
 */
package com.seldaro.ai.model

data class FileDependency(
    override val id: Long = 0,
    val sourceFileId: Long,
    val targetFileId: Long
) : Identifiable
