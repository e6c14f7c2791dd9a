/*
 * Shows one numeric OTP cell that owns its text state and accepts at most one character. Each edit
 * passes through the length check in onValueChange, is stored, then reported to onChanged. No
 * value is passed in, so the caller gets values only through that callback. The supplied
 * FocusRequester lets the caller move focus between cells, and gaining focus opens the soft
 * keyboard.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun OTPTexField(
    focusRequester: FocusRequester,
    onChanged: (TextFieldValue) -> Unit
) {
    val text = remember { mutableStateOf(TextFieldValue("")) }
    val keyboardController = LocalSoftwareKeyboardController.current

    OutlinedTextField(
        value = text.value,
        onValueChange = { textFiedlValue ->

            // A single OTP cell holds at most one character; longer input keeps the previous value
            val newValue = if (textFiedlValue.text.length > 1) {
                // Typing a second character, for example "4" then "45", keeps "4", and onChanged
                // still fires with that unchanged value.
                text.value
            } else {
                // An empty value is accepted, so deleting the digit clears the cell.
                textFiedlValue
            }

            text.value = newValue
            onChanged(text.value)
        },

        singleLine = true,
        keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
        modifier = Modifier
            .width(SeldaroDesignSystem.spacing.minTouch)
            .focusRequester(focusRequester)
            .onFocusChanged {
                if(it.isFocused){
                    // The keyboard controller may be null, in which case nothing is shown; focus
                    // set through focusRequester also triggers this.
                    keyboardController?.show()
                }
            },
        maxLines = 1,
        textStyle = MaterialTheme.typography.titleMedium.copy(
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        ),

    )
}
