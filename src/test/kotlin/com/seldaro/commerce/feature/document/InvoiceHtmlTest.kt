/*
 * Renders one invoice through InvoiceHtmlGenerator and checks the HTML for escaped business text
 * and for which totals rows appear. Koin holds an AddressRepository single around each test. The
 * invoice sets only a cost price, SGST and a total, with no items, discount or balance. The checks
 * therefore expect only the rows with positive amounts and no items table at all.
 */
package com.seldaro.commerce.feature.document

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.document.generator.InvoiceHtmlGenerator
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.money.Money
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class InvoiceHtmlTest {
    @Before
    fun setUp() {
        startKoin { modules(module { single { AddressRepository() } }) }
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun totalsShowOnlyPositiveRowsAndTextIsEscaped() {
        val invoice = CustomerInvoice(
            costPrice = Money.fromDouble(100.0),
            sgst = 9.0,
            totalPrice = Money.fromDouble(109.0),
        )
        val html = InvoiceHtmlGenerator().generateHtml(
            InvoiceDocumentData(invoice, Business(name = "A&B <Shop>")),
            DocumentConfig(currencySymbol = "Rs"),
        )
        // The ampersand and the angle brackets in the business name come out as entities inside
        // the heading.
        assertTrue(html.contains("<h1>A&amp;B &lt;Shop&gt;</h1>"))
        // Amounts carry the configured symbol and a space and show two decimals; costPrice is
        // labelled Subtotal.
        assertTrue(html.contains("<span>Subtotal</span><span>Rs 100.00</span>"))
        // sgst = 9.0 is printed as an amount, Rs 9.00, not as a percentage.
        assertTrue(html.contains("<span>SGST</span><span>Rs 9.00</span>"))
        assertTrue(html.contains("<span>Total</span><span>Rs 109.00</span>"))
        // Discount and balance due stay at their defaults, so their rows are expected to be
        // absent.
        assertFalse(html.contains("<span>Discount</span>"))
        assertFalse(html.contains("<span>Balance Due</span>"))
        assertFalse(html.contains("<table>"))
    }
}
