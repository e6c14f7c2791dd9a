/*
 * Serializable choice of whether a list covers everyone, chosen groups, or chosen individuals.
 */
package com.seldaro.core.feature.gathering.model

import kotlinx.serialization.Serializable

@Serializable
enum class AttendeeListType {
    ALL,
    SELECTED_GROUPS,
    SELECTED_INDIVIDUALS
}
