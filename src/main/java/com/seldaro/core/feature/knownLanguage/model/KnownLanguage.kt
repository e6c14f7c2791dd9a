/*
 * Describes one known-language entry, tied to a user, business and store, and serializable with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.knownLanguage.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys and the class can be built with no
 * arguments.
 */
@Serializable
data class KnownLanguage(
    val knownLanguageId: Long = 0,

    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val isDeleted: Int = 0,

    val name: String = ""
) : BaseDataClass()
