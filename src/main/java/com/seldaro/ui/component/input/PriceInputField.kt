/*
 * Draws a price editor: an optional title above an outlined numeric field, with the currency
 * symbol as prefix. The field holds no state of its own. Its text is rebuilt from value on every
 * composition, and each edit is parsed to a Double and handed to onChange, so the caller must pass
 * the new value back for the text to change.
 */
package com.seldaro.ui.component.input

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.seldaro.core.feature.currency.model.Currency
import com.seldaro.ui.component.text.TextTitle
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun PriceInputField(
    title: String = "",
    placeholder: String,
    currency: Currency,
    value: Double = 0.0,
    readOnly: Boolean = false,
    onChange: (Double) -> Unit
) {

    // This is not remembered, so if the caller ignores onChange, the field keeps showing the text
    // derived from the old value.
    var priceString: String = ""
    // Zero and negative values show an empty field with the placeholder, so typing "-5" reports
    // -5.0 but then displays nothing. Formatting follows Double.toString without an exponent:
    // 100.0 shows as "100.0" and 1.0E7 as "10000000".
    if (value > 0) {
        // NaN fails the value > 0 check and shows empty, while positive infinity fails isFinite
        // and falls back to toString, showing "Infinity"; any exception here leaves the field
        // empty.
        try {
            priceString =
                value.takeIf { it.isFinite() }?.toBigDecimal()?.toPlainString() ?: value.toString()
        } catch (e: Exception) {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
    ) {

        // An empty title draws no title row at all.
        if (title.length > 0) {

            TextTitle(title = title)
        }
        OutlinedTextField(
            value = priceString,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = SeldaroDesignSystem.spacing.xs,
                    vertical = SeldaroDesignSystem.spacing.xxs
                ),
            shape = SeldaroDesignSystem.shapes.medium,
            onValueChange = { newText ->
                // Input that is not a valid number is ignored
                try {
                    onChange(if (newText.isEmpty()) 0.0 else newText.toDouble())
                } catch (e: Exception) {
                }
            },
            readOnly = readOnly,
            keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                cursorColor = MaterialTheme.colorScheme.primary,
            ),
            placeholder = {
                Text(
                    placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            prefix = {
                if (currency.currencySymbol.isNotEmpty()) {
                    // With an empty symbol the prefix slot is still passed but draws nothing.
                    Text(
                        text = currency.currencySymbol,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },


            )
    }
}
