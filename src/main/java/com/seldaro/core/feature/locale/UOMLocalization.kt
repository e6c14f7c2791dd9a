/*
 * Holds the UOM text strings as one serializable data class, with English defaults for every
 * field.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Since each property has a default, kotlinx.serialization fills any key missing from decoded
 * input with its default, and calling the constructor with no arguments gives all English values.
 */
@Serializable
data class UOMLocalization (val uomTitle: String = "UOM",
                            val uomCreate: String = "Create UOM",
                            val uomNamePlaceholder: String = "UOM Name",
                            val uomUpdateName: String = "Name",
                            val uomName : String = "Name",
                            val uomUpdateAlertTitle: String = "Error !!",
                            val uomUpdateAlertMessage: String = "Please enter valid input")
