/*
 * Groups category text strings with English defaults, serializable through kotlinx.serialization.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key keeps that English text; three
 * keys share the default "Category Name" but can be set separately.
 */
@Serializable
data class CategoryLocalization(
    val categoryTitle: String = "Category",
    val categoryCreate: String = "Create Category",
    val categoryName: String = "Name",

    val categorySelect: String = "Tap To Select Category",
    val categoryNamePlaceholder: String = "Category Name",

    val categoryUpdateTitle: String = "Update Category",
    val categoryUpdateName: String = "Category Name",
    val categoryUpdateNamePlaceholder: String = "Category Name",

    val categoryUpdateAlertTitle: String = "Error !!",
    val categoryUpdateAlertMessage: String = "Please enter valid input",

)
