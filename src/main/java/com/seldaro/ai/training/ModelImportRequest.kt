package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to these defaults; the license flag's key is accept_license.
 */
@Serializable
data class ModelImportRequest(
    val path: String,
    val mode: ImportMode = ImportMode.COPY,
    val name: String? = null,
    val task: String? = null,
    @SerialName("accept_license") val acceptLicense: Boolean = false,
    val convert: List<String>? = null,
    /** Re-register over a record that already exists (locating a moved model). */
    @SerialName("replace_existing") val replaceExisting: Boolean = false,
)
