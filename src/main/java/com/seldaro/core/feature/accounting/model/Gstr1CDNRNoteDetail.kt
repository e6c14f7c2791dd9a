/*
 * Serializable note detail whose SerialName annotations map snake_case keys onto Kotlin
 * properties; missing keys decode to empty or zero defaults, and backticks let the keyword `val`
 * serve as a property name.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Gstr1CDNRNoteDetail(
    @SerialName("nt_num") val ntNum: String = "",
    @SerialName("nt_dt") val ntDt: String = "",
    @SerialName("val") val `val`: Double = 0.0,
    val itms: List<Gstr1Item> = emptyList(),
)
