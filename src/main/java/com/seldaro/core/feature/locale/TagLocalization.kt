/*
 * Holds the user-facing text for tag screens, with English defaults that kotlinx.serialization
 * fills in for any field missing from decoded input.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * tagNamePlaceholder and tagUpdateName share the same default text but are separate fields, so
 * each can be overridden on its own.
 */
@Serializable
data class TagLocalization(
    val tagTitle: String = "Tag",
    val tagCreate: String = "Create Tag",
    val tagNamePlaceholder: String = "Tag Name",
    val tagUpdateName: String = "Tag Name",
    val tagName: String = "Name",
    val tagUpdateAlertTitle: String = "Error !!",
    val tagUpdateAlertMessage:String="Please enter valid input"
)
