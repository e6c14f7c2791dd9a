/*
 * Shows a single-line outlined text field with a label, placeholder, trailing icon and error
 * styling. It keeps its own TextFieldValue, so the cursor and selection survive recomposition, and
 * it reports every edit through onChanged. The value parameter only seeds that state, so typing
 * works without the caller feeding text back.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.seldaro.ui.component.image.SeldaroIcon
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun CustomTextField(
    value: String = "",
    placeholder: String,
    trailingIcon: String,
    label: String,
    keyboardType: KeyboardType,
    visualTransformation: VisualTransformation,
    errorState: Boolean = false,
    onChanged: (TextFieldValue) -> Unit
) {

    // Local text state, reset whenever the initial value changes.
    val textState = remember(value) {
        // When the caller passes a different value, remember drops the typed text and selection
        // and starts again from a fresh TextFieldValue built from that string.
        mutableStateOf(TextFieldValue(value))
    }

    // Local state is updated before onChanged, so the field shows an edit even if the caller
    // ignores it. errorState only changes the styling and does not block input.
    OutlinedTextField(
        value = textState.value,
        onValueChange = {
            textState.value = it
            onChanged(it)
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SeldaroDesignSystem.spacing.sm,
                end = SeldaroDesignSystem.spacing.sm
            ),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        trailingIcon = {
            SeldaroIcon(trailingIcon)
        },
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = keyboardType
        ),
        isError = errorState,
        visualTransformation = visualTransformation,
        shape = SeldaroDesignSystem.shapes.medium,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            focusedLabelColor = MaterialTheme.colorScheme.primary,
            cursorColor = MaterialTheme.colorScheme.primary
        )
    )
}
