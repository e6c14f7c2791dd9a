/*
 * Lists the three project states, each carrying an identical string value.
 */
package com.seldaro.core.feature.project.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProjectStatus(val value: String) {
    ACTIVE("ACTIVE"),
    ARCHIVED("ARCHIVED"),
    COMPLETED("COMPLETED")
}
