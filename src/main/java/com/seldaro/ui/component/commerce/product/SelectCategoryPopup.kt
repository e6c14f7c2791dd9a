/*
 * Keeps a remembered boolean for the popup and declares a local composable that lays out a text
 * field for entering a sub-category name, using a text keyboard and no visual transformation.
 */
package com.seldaro.ui.component.commerce.product

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

import com.seldaro.commerce.feature.inventory.productSubCategory.viewModel.ProductSubCategoryViewModel
import com.seldaro.ui.component.input.CustomTextField

@Composable
fun SelectCategoryPopup(viewModel: ProductSubCategoryViewModel) {
    // remember keeps this flag across recompositions of the popup; it starts as false.
    var subCategory by remember {
        mutableStateOf(false)
    }

    @Composable
    fun alertView(
        isVisible: Boolean,
        onPositiveClick: () -> Unit
    ) {
        // The field is driven by the popup-level subCategory flag and gets a no-op trailing
        // callback.
        CustomTextField(
            "",
            "",
            "https://firebasestorage.googleapis.com/v0/b/your-project.appspot.com/o/icons%2Fsub_category.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
            "Sub Scategory Name",
            KeyboardType.Text,
            VisualTransformation.None,
            subCategory,
            {}
        )
    }
}
