/*
 * Fixed set of template categories, serialized by kotlinx.serialization under their constant
 * names.
 */
package com.seldaro.compute.feature.template.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeTemplateCategory { BUILD, INFERENCE, RENDER, TEST, DATA, UTILITY }
