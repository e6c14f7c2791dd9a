/*
 * Compose tests for three numeric input fields, each bound to a mutableState that its callback
 * writes back to. typeAndRead replaces the text of the single editable node, waits for
 * recomposition and returns what the field then shows. Each test checks that deleting all text
 * leaves the field empty and reports zero to the callback. The tax test also checks that ten
 * million is shown as plain digits.
 */
package com.seldaro.ui.component.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.seldaro.core.feature.currency.model.Currency
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class NumberInputFieldTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Assumes exactly one node on screen accepts text input; onNode fails if none or several
     * match.
     */
    private fun typeAndRead(text: String): String {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.waitForIdle()
        return rule.onNode(hasSetTextAction()).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text
    }

    @Test
    fun priceFieldClearsWhenAllTextIsDeleted() {
        var price by mutableStateOf(12.5)
        rule.setContent {
            PriceInputField(placeholder = "Price", currency = Currency("$"), value = price) { price = it }
        }

        // A cleared field shows nothing rather than 0, while the bound price becomes 0.0.
        assertEquals("", typeAndRead(""))
        assertEquals(0.0, price, 0.0)
    }

    @Test
    fun quantityFieldClearsWhenAllTextIsDeleted() {
        var quantity by mutableStateOf(3L)
        rule.setContent { quantityInputField(placeholder = "Qty", value = quantity) { quantity = it } }

        assertEquals("", typeAndRead(""))
        assertEquals(0L, quantity)
    }

    @Test
    fun taxFieldShowsTenMillionInPlainDigitsAndClears() {
        var tax by mutableStateOf(0.0)
        rule.setContent { TaxInputField(placeholder = "Tax", value = tax) { tax = it } }

        // 10000000 stays exactly as typed, with no grouping separators or exponent.
        assertEquals("10000000", typeAndRead("10000000"))
        assertEquals("", typeAndRead(""))
        assertEquals(0.0, tax, 0.0)
    }
}
