/*
 * String constants for the active and inactive person status values.
 */
package com.seldaro.core.feature.person.model

object PersonStatus {
    const val ACTIVE = "ACTIVE"
    const val INACTIVE = "INACTIVE"
}
