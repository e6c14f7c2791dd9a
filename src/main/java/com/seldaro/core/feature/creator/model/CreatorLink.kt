/*
 * Serializable label and URL pair whose empty defaults let decoding omit either field.
 */
package com.seldaro.core.feature.creator.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatorLink(val label: String = "", val url: String = "")
