/*
 * Serializable note record holding two strings and one detail object; each field defaults to empty
 * when it is missing from the input.
 */
package com.seldaro.core.feature.accounting.model

import kotlinx.serialization.Serializable

@Serializable
data class Gstr1CDNRNote(
    val ctin: String = "",
    val ntty: String = "",
    val nt: Gstr1CDNRNoteDetail = Gstr1CDNRNoteDetail(),
)
