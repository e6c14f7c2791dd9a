/*
 * Turns receipt fields into one ESC/POS byte array by driving a single EscPosBuilder from top to
 * bottom: centred header, info rows, a three-column item table, totals, payment, footer, then feed
 * and cut. paperWidth is the line width in characters and is passed to every separator and row so
 * that all lines match. Empty optional strings and amounts that are not positive are left out,
 * while the business name, item table, TOTAL row and thank-you line are always printed.
 */
package com.seldaro.core.feature.hardware.printer.escpos

@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING
)
class EscPosReceiptFormatter(private val paperWidth: Int = 32) {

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
        // Every section appends to this one builder, so the order of the statements below is the
        // print order.
        val b = EscPosBuilder()

        // ─── Header ──────────────────────────────────
        b.initialize()
            .alignCenter()
            .doubleHeight(true)
            .bold(true)
            .text(businessName)
            .newLine()
            .doubleHeight(false)
            .bold(false)

        if (businessAddress.isNotEmpty()) b.text(businessAddress).newLine()
        if (businessPhone.isNotEmpty()) b.text("Ph: $businessPhone").newLine()
        if (businessGstin.isNotEmpty()) b.text("GSTIN: $businessGstin").newLine()

        // Alignment stays centred from the header until this call, so the address, phone and GSTIN
        // lines print centred.
        b.alignLeft()
            .separator('=', paperWidth)

        // ─── Receipt Info ────────────────────────────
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

        // ─── Items ───────────────────────────────────
        b.bold(true)
            .threeColumnRow("Item", "Qty", "Amount", paperWidth)
            .bold(false)

        b.separator('-', paperWidth)

        // Quantity prints as the plain Int. At width 32 the amount column holds 12 characters, so
        // a longer symbol-plus-amount string loses its end.
        items.forEach { item ->
            b.threeColumnRow(
                item.name,
                "${item.quantity}",
                "$currencySymbol${formatAmount(item.total)}",
                paperWidth
            )
        }

        b.separator('-', paperWidth)

        // ─── Totals ──────────────────────────────────
        if (subtotal > 0) {
            b.twoColumnRow("Subtotal", "$currencySymbol${formatAmount(subtotal)}", paperWidth)
        }
        // Like the other totals, a value of zero or below is skipped, so a negative discount never
        // prints.
        if (discount > 0) {
            b.twoColumnRow("Discount", "-$currencySymbol${formatAmount(discount)}", paperWidth)
        }
        if (taxTotal > 0) {
            b.twoColumnRow("Tax", "$currencySymbol${formatAmount(taxTotal)}", paperWidth)
        }

        b.separator('=', paperWidth)

        // Height and bold are switched off only after the row's line feed, so the whole TOTAL line
        // prints enlarged.
        b.doubleHeight(true)
            .bold(true)
            .twoColumnRow("TOTAL", "$currencySymbol${formatAmount(grandTotal)}", paperWidth)
            .doubleHeight(false)
            .bold(false)

        b.separator('=', paperWidth)

        if (paymentMode.isNotEmpty()) {
            b.twoColumnRow("Payment", paymentMode, paperWidth)
        }

        // ─── Footer ──────────────────────────────────
        if (footerNote.isNotEmpty()) {
            b.newLine()
                .alignCenter()
                .text(footerNote)
                .newLine()
        }

        b.newLine()
            .alignCenter()
            .text("Thank you!")
            .newLine()
            .feedAndCut()

        return b.build()
    }

    /**
     * Rounds to whole cents with kotlin.math.round, which sends exact ties to the even value. The
     * sign is split off first because -7 cents would otherwise give whole 0 and frac -7. For
     * example, -3.5 gives -350 cents and "-3.50", and 0.07 gives "0.07" after the fraction is
     * padded.
     */
    private fun formatAmount(amount: Double): String {
        // Round to 2 decimals, then build the string from a cents (Long) value.
        val cents = kotlin.math.round(amount * 100.0).toLong()
        val negative = cents < 0
        val absCents = kotlin.math.abs(cents)
        val whole = absCents / 100
        val frac = (absCents % 100).toString().padStart(2, '0')
        val sign = if (negative) "-" else ""
        return "$sign$whole.$frac"
    }
}
