package com.seldaro.core.feature.locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Buttons
@Serializable
data class ButtonLocalization(
    @SerialName("doneButton")
    val doneButton: String = "Done",
    @SerialName("saveButton")
    val saveButton: String = "Save",
    @SerialName("nextButton")
    val nextButton: String = "Next",
    @SerialName("prevButton")
    val prevButton: String = "Prev",
    @SerialName("updateButton")
    val updateButton: String = "Update",
    @SerialName("continueButton")
    val continueButton: String = "Continue"
)
