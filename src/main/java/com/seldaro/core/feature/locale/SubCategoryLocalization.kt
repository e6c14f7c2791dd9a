/*
 * Holds the display text for sub-category create, select and update screens, with English defaults
 * used when no other text is given.
 */
package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional and decoded input
 * missing a key keeps that default.
 */
@Serializable
data class SubCategoryLocalization(
    val subCategoryTitle:String="Sub Category",
    val subCategoryCreate:String="Create Sub Category",
    val subCategoryName:String="Sub Category Name",
    val subCategorySelect:String ="Tap To Select Sub Category",
    val subCategoryNamePlaceholder:String ="Category Name",
    val subCategoryUpdateTitle:String ="update sub category",
    val subCategoryUpdateAlertTitle:String ="Error !!",
    val subCategoryUpdateAlertMessage:String ="Please Enter Valid Input",
    val subCategoryUpdateAlertNoSub:String ="No Sub Category To Update",
    val subCategoryAlertSecondMessage:String ="Please Select Category",
    )
