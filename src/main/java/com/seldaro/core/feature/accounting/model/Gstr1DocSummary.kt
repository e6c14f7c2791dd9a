package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable GST data models matching GSTR-1 JSON format
 */

@Serializable
data class Gstr1DocSummary(
    @SerialName("doc_typ")
    val docTyp: String = "",
    val num: Int = 0,
    val cancel: Int = 0,
    @SerialName("net_iss")
    val netIss: Int = 0
)
