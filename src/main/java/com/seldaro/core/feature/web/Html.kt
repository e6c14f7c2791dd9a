/*
 * Serializable value with four optional text fields, each defaulting to null when absent.
 */
package com.seldaro.core.feature.web

import kotlinx.serialization.Serializable

@Serializable
data class Html (
    val h1 : String?  = null,
    val h2 : String?  = null,
    val p : String?  = null,
    val br: String?  = null,

) {
}
