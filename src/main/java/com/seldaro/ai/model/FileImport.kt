/*
 * One name imported by a file; the path and kind are optional.
 */
package com.seldaro.ai.model

data class FileImport(
    override val id: Long = 0,

    val fileId: Long,

    val importedName: String,

    val importedPath: String? = null,

    val kind: String? = null
) : Identifiable
