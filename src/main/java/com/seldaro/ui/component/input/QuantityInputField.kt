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
 * Input focused on accepting numeric quantity input
 *
 * @param title Title of this input, can be empty
 * @param placeholder Placeholder for the input
 * @param value Current quantity, shown only when greater than zero
 * @param onChange Called with the parsed quantity when the text is a valid number
 */
@Composable
fun quantityInputField(
    title: String = "",
    placeholder: String,
    value: Long = 0L,
    onChange: (Long) -> Unit
): Unit {
    val ringerFieldModifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight()

    Column(
        modifier = ringerFieldModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty title renders no title row, so the field sits at the top of the column.
        if (title.isNotEmpty()) {
            TextTitle(title)
        }

        // The input lambda is remembered per onChange, so it is rebuilt only when the callback
        // changes.
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = SeldaroDesignSystem.spacing.xs,
                    vertical = SeldaroDesignSystem.spacing.xxs
                ),
            value = if (value > 0) {
                // Zero and negative quantities show as empty text, so the placeholder appears
                // instead.
                try {
                    value.toString()
                } catch (e: Exception) {
                    ""
                }
            } else "",
            onValueChange = remember(onChange) {
                {
                    // Non-numeric text is ignored
                    try {
                        // Empty text is passed on as zero, so the field clears. Other text that
                        // isn't a whole number throws and is ignored, so onChange is not called
                        // and the field keeps the last value. This covers letters, decimals,
                        // or a value beyond the Long range such as
                        // "9223372036854775808". Text like "-3" does parse and is passed on.
                        onChange(if (it.isEmpty()) 0L else it.toLong())
                    } catch (e: Exception) {
                    }
                }
            },
            placeholder = { Text(
                placeholder,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            ) },
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Number
            ),
            singleLine = true,
            shape = SeldaroDesignSystem.shapes.medium,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,       // Primary border when focused
                cursorColor = MaterialTheme.colorScheme.primary,              // Cursor color
                focusedContainerColor = MaterialTheme.colorScheme.surface,    // Background when focused
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,   // Outline when unfocused
                unfocusedContainerColor = MaterialTheme.colorScheme.surface // Background when unfocused
            )
        )
    }
}
