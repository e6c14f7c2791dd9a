/*
 * Builds a one-line search input from an outlined text field with a search icon and a placeholder.
 * The field is controlled: it shows only the value passed in, so the caller must store what
 * onValueChange reports and pass it back, or typing has no visible effect.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Single-line, full-width search field showing [value]; every edit goes to [onValueChange], and
 * [placeHolder] shows while it is empty.
 */
@Composable
fun SeldaroSearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    placeHolder: String,
) {
    // The icon's description is null, so it adds nothing to what screen readers announce.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.xs),
        placeholder = { Text(placeHolder) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = SeldaroDesignSystem.shapes.medium,
    )
}
