/*
 * Serializable holder for an annotation list, which decodes as empty when the field is missing.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
data class AnnotationsFile(
    val annotations: List<Annotation> = emptyList()
)
