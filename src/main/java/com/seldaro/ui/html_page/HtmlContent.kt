/*
 * Serializable data holder of four optional text fields, each null when omitted.
 */
package com.seldaro.ui.html_page

import kotlinx.serialization.Serializable

@Serializable
data class HtmlContent(
    val h1: String? = null,
    val h2: String? = null,
    val p: String? = null,
    val br: String? = null,
)
