/*
 * Builds a whole thermal receipt as ESC/POS bytes by driving one EscPosBuilder through a fixed
 * sequence: a centered header, left-aligned meta rows, a three-column item table, totals, an
 * optional payment line and footer, then feed and cut. Every separator and row is sized by
 * paperWidth. Optional text fields print only when non-empty, and money lines only when positive.
 * The grand total is the exception and always prints. All amounts pass through formatAmount, which
 * rounds to whole cents before building the string.
 */
package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.model.ReceiptItem

/**
 * Formats a complete receipt using ESC/POS commands.
 *
 * Generates thermal-printer-optimized output with:
 * - Centered header (business name, address, contact)
 * - Itemized list with quantity and amounts
 * - Subtotal, tax, discount, and grand total
 * - Footer with optional note
 * - Auto-cut at the end
 *
 * @param paperWidth characters per line
 */
class EscPosReceiptFormatter(private val paperWidth: Int = 32) {

    /**
     * Formats a receipt specification into ESC/POS byte array.
     *
     * @return complete ESC/POS command bytes ready to send to printer
     */
    fun formatReceipt(
        businessName: String,
        businessAddress: String = "",
        businessPhone: String = "",
        businessGstin: String = "",
        receiptNumber: String = "",
        receiptDate: String = "",
        customerName: String = "",
        customerMobile: String = "",
        items: List<ReceiptItem>,
        subtotal: Double = 0.0,
        discount: Double = 0.0,
        taxTotal: Double = 0.0,
        grandTotal: Double = 0.0,
        paymentMode: String = "",
        currencySymbol: String = "",
        footerNote: String = ""
    ): ByteArray {
        // The builder holds alignment, bold and double-height as state, so each style stays on for
        // every later line until switched off; the order of these calls is the layout.
        val b = EscPosBuilder()

        // Initialize
        b.initialize()

        // ─── Header ───
        b.alignCenter()
        b.doubleHeight(true).bold(true)
        b.text(businessName).newLine()
        // Styles are reset right after the name; without this the address, phone and GSTIN would
        // also print large and bold.
        b.doubleHeight(false).bold(false)

        if (businessAddress.isNotEmpty()) {
            b.text(businessAddress).newLine()
        }
        if (businessPhone.isNotEmpty()) {
            b.text("Ph: $businessPhone").newLine()
        }
        if (businessGstin.isNotEmpty()) {
            b.text("GSTIN: $businessGstin").newLine()
        }

        // Alignment is set back to left, since the header left it centered and rows and separators
        // would otherwise inherit it.
        b.alignLeft()
        b.separator('=', paperWidth)

        // ─── Meta ───
        if (receiptNumber.isNotEmpty()) {
            b.twoColumnRow("Receipt #", receiptNumber, paperWidth)
        }
        if (receiptDate.isNotEmpty()) {
            b.twoColumnRow("Date", receiptDate, paperWidth)
        }
        if (customerName.isNotEmpty()) {
            b.twoColumnRow("Customer", customerName, paperWidth)
        }
        if (customerMobile.isNotEmpty()) {
            b.twoColumnRow("Mobile", customerMobile, paperWidth)
        }

        b.separator('-', paperWidth)

        // ─── Items header ───
        b.bold(true)
        b.threeColumnRow("Item", "Qty", "Amount", paperWidth)
        b.bold(false)
        b.separator('-', paperWidth)

        // ─── Line items ───
        for (item in items) {
            // Each item becomes one row, and its amount column shows item.total as given; nothing
            // is multiplied by quantity here.
            b.threeColumnRow(
                item.name,
                "${item.quantity}",
                "$currencySymbol${formatAmount(item.total)}",
                paperWidth
            )
        }

        b.separator('-', paperWidth)

        // ─── Totals ───
        if (subtotal > 0) {
            b.twoColumnRow("Subtotal", "$currencySymbol${formatAmount(subtotal)}", paperWidth)
        }
        if (discount > 0) {
            // The minus sign is added as text, so a positive discount prints as a deduction, while
            // zero or a negative value prints no row.
            b.twoColumnRow("Discount", "-$currencySymbol${formatAmount(discount)}", paperWidth)
        }
        if (taxTotal > 0) {
            b.twoColumnRow("Tax", "$currencySymbol${formatAmount(taxTotal)}", paperWidth)
        }

        b.separator('=', paperWidth)
        b.doubleHeight(true).bold(true)
        // TOTAL prints even when grandTotal is 0.0, unlike the conditional lines above it.
        b.twoColumnRow("TOTAL", "$currencySymbol${formatAmount(grandTotal)}", paperWidth)
        b.doubleHeight(false).bold(false)
        b.separator('=', paperWidth)

        // ─── Payment ───
        if (paymentMode.isNotEmpty()) {
            b.twoColumnRow("Payment", paymentMode, paperWidth)
        }

        // ─── Footer ───
        if (footerNote.isNotEmpty()) {
            b.newLine()
            // Alignment is centered again because the meta and total rows left it at left.
            b.alignCenter()
            b.text(footerNote).newLine()
        }

        b.newLine()
        b.alignCenter()
        b.text("Thank you!").newLine()

        // Feed and cut
        b.feedAndCut()

        return b.build()
    }

    private fun formatAmount(amount: Double): String {
        // The sign comes from cents rather than from whole, so -0.05 gives cents -5, whole 0 and
        // "-0.05" instead of losing its minus.
        val cents = kotlin.math.round(amount * 100).toLong()
        val sign = if (cents < 0) "-" else ""
        val abs = kotlin.math.abs(cents)
        val whole = abs / 100
        // padStart keeps two fraction digits: 1205 cents gives whole 12 and frac "05", which
        // prints as 12.05.
        val frac = (abs % 100).toString().padStart(2, '0')
        return "${sign}${whole}.${frac}"
    }
}
