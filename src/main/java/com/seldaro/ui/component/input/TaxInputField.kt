/*
 * Renders a numeric input field with a rupee prefix and an optional title above it. The caller
 * owns the value: the number passed in is turned into display text, and each edit is parsed back
 * into a Double and handed to onChange. Nothing is kept locally, so the field shows only what the
 * caller passes back in.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.seldaro.ui.component.text.TextTitle
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Numeric input with a currency prefix and an optional [title].
 *
 * Values that are not positive (including NaN) show an empty field
 * rather than a "0" the user never typed.
 */
@Composable
fun TaxInputField(
    title: String = "",
    placeholder: String,
    value: Double = 0.0,
    onChange: (Double) -> Unit
) {
    // The test `value > 0.0` is false for zero, negatives and NaN, so all of these give "". Going
    // through BigDecimal avoids scientific notation: 1.0E7 becomes "10000000". Positive infinity
    // passes the test but fails isFinite, so it shows as "Infinity".
    val text = if (value > 0.0) {
        value.takeIf { it.isFinite() }?.toBigDecimal()?.toPlainString() ?: value.toString()
    } else ""

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title defaults to empty, and then no header is drawn.
        if (title.isNotEmpty()) {
            TextTitle(title)
        }

        val shape = SeldaroDesignSystem.shapes.medium
        val outline = MaterialTheme.colorScheme.primary
        val outlineVariant = MaterialTheme.colorScheme.outline
        // The container stays the surface color whether or not the field is focused. Only the
        // border changes, from the outline color to primary when focused.
        val colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            cursorColor = MaterialTheme.colorScheme.primary,
            focusedBorderColor = outline,
            unfocusedBorderColor = outlineVariant,
        )
        OutlinedTextField(
            value = text,
            onValueChange = remember(onChange) {
                { newValue: String ->
                    // Input that is not a number is ignored.
                    try {
                        onChange(if (newValue.isEmpty()) 0.0 else newValue.toDouble())
                    } catch (_: Exception) {
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = SeldaroDesignSystem.spacing.xs,
                    vertical = SeldaroDesignSystem.spacing.xxs
                ),
            placeholder = {
                Text(
                    text = placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            prefix = {
                Text(text = "₹")
            },
            keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = shape,
            colors = colors
        )
    }
}
