/*
 * Draws a quantity stepper as one full-width outlined row: a decrease button, the current count
 * and an increase button. It holds no state of its own. The caller owns the count and changes it
 * in the two callbacks, and the row recomposes with the new value.
 */
package com.seldaro.ui.component.button

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun StepperButton(
    count: Int,
    availableCount: Long,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().fillMaxHeight().border(
            width = SeldaroDesignSystem.spacing.none,
            color = MaterialTheme.colorScheme.primary,
            shape = SeldaroDesignSystem.shapes.small
        ),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The decrease button stays enabled at any count, so any lower bound must be kept by
        // onDecrease.
        IconButton(
            onClick = {
                onDecrease()
            },
            modifier = Modifier.size(30.dp),
        ) {
            decreaseQuantityIcon()
        }
        // Filling the row's height and then wrapping content height centres the number vertically
        // between the buttons.
        Text(
            text = "$count",
            modifier = Modifier
                .fillMaxHeight()
                .wrapContentHeight(),
            textAlign = TextAlign.Center,
        )
        // Increase is enabled only while count is below availableCount: with availableCount 5, a
        // count of 4 can still step up, but at 5 it is disabled.
        IconButton(
            onClick = {
                onIncrease()
            },
            modifier = Modifier.size(30.dp),
            enabled = count < availableCount,
        ) {
            increaseQuantityIcon()
        }
    }
}
