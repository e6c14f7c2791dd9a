/*
 * Immutable holder for basic profile entries; every field defaults to an empty string or zero.
 */
package com.seldaro.ui.component.profilegate

data class BasicInfoInput(
    val name: String = "",
    val whatsapp: String = "",
    val address: String = "",
    val businessTypeId: String = "",
    val jobTypeId: String = "",
    /** human name for the selected jobType. */
    val jobTypeName: String = "",
    val gender: Int = 0,
)
