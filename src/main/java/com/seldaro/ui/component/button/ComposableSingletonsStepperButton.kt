/*
 * Two shared composable lambdas draw the minus and plus icons for a quantity stepper, each tinted
 * with the theme's primary color and carrying its own accessibility description.
 */
package com.seldaro.ui.component.button

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The minus icon comes from the rounded set, while the plus icon uses the default filled set.
 */
internal val decreaseQuantityIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Remove,
        contentDescription = "decrease quantity",
        tint = MaterialTheme.colorScheme.primary
    )
}

internal val increaseQuantityIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "increase quantity",
        tint = MaterialTheme.colorScheme.primary
    )
}
