/*
 * Holds display strings for sizes as a serializable data class; each English default fills in
 * whenever decoded input omits that field.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

@Serializable
data class SizeLocalization(
    val sizeTitle: String = "Size",
    val sizeCreate: String = "Create Size",
    val sizeNamePlaceholder: String = "Size Name",
    val sizeUpdateName: String = "Name",
    val sizeName: String = "Name",
    val sizeUpdateAlertTitle: String = "Error !!",
    val sizeUpdateAlertMessage: String = "Please enter valid input"
)
