/*
 * Renders a phone-number input: a country dial-code picker beside a single-line numeric text
 * field, both drawn inside one rounded container with a border and background. The field keeps its
 * own TextFieldValue state, seeded from mobile. Each edit updates that state, then goes to
 * onChanged. A dial-code choice passes straight from the picker to onDialCodeChange and is not
 * stored here, so the caller keeps the selected country. The error look follows errorState, which
 * the caller owns and sets.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.seldaro.core.country.CountryCode
import com.seldaro.ui.component.country.CountryPicker
import com.seldaro.ui.component.image.SeldaroIcon
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun MobileTextField(
    mobile: String = "",
    placeholder: String,
    trailingIcon: String,
    label: String,
    visualTransformation: VisualTransformation,
    errorState: MutableState<Boolean>,
    onChanged: (TextFieldValue) -> Unit,
    onDialCodeChange: (CountryCode) -> Unit
) {
    // remember has no keys, so mobile is read only on first composition. A later change to mobile
    // does not reset the shown text.
    var value by remember {
        mutableStateOf(TextFieldValue(text = mobile))
    }
    // Height is fixed to 70dp first, so fillMaxSize only widens the row. Border and background
    // come after padding, so they are drawn inside the side insets.
    Row(
        modifier = Modifier
            .height(70.dp)
            .padding(
                start = SeldaroDesignSystem.spacing.sm,
                end = SeldaroDesignSystem.spacing.sm
            )
            .fillMaxSize()
            .border(
                width = SeldaroDesignSystem.spacing.none,
                color = MaterialTheme.colorScheme.primary,
                shape = SeldaroDesignSystem.shapes.large
            )
            .background(
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                shape = SeldaroDesignSystem.shapes.large
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A new CountryPicker is built on every recomposition, and the picked country is handed on
        // directly.
        CountryPicker().CountryCodeDialog(pickedCountry = onDialCodeChange)
        // The field comes after the picker in the Row, so fillMaxWidth takes only the width that
        // is left.
        TextField(
            value = value,
            onValueChange = {
                value = it
                onChanged(it)
            },
            modifier = Modifier
                .height(70.dp)
                .fillMaxWidth()
                .padding(
                    end = SeldaroDesignSystem.spacing.md
                ),
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            trailingIcon = { SeldaroIcon(trailingIcon) },
            isError = errorState.value,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Number
            ),
            singleLine = true,
            shape = RoundedCornerShape(SeldaroDesignSystem.spacing.none),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.primary,
                focusedTrailingIconColor = if (value.text.isNotEmpty()) {
                    // The trailing icon takes the primary tint once there is text, for example
                    // "5", and onSurfaceVariant when the text is empty.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                unfocusedTrailingIconColor = if (value.text.isNotEmpty()) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                focusedLabelColor = MaterialTheme.colorScheme.primary,
                focusedSupportingTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        )
    }
}
