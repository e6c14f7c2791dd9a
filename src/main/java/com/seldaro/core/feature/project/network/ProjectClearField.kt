/*
 * Constant strings equal to the description, color and memberIds property names.
 */
package com.seldaro.core.feature.project.network

object ProjectClearField {
    const val DESCRIPTION = "description"
    const val COLOR = "color"
    const val MEMBER_IDS = "memberIds"
}
