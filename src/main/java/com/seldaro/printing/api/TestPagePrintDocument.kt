/*
 * Builds one fixed ESC/POS test page as a top-level value. It exercises centered and left
 * alignment, bold, underline, double width and height, two- and three-column rows, a barcode and a
 * QR code, then feeds and cuts.
 */
package com.seldaro.printing.api

import com.seldaro.printing.protocol.EscPosDocument

val TestPagePrintDocument = EscPosDocument {
    alignCenter()
    // Style setters return the builder, so calls chain. Each style turned on is turned off after
    // its text so it does not carry into later lines.
    bold(true).doubleHeight(true)
    text("Example SDK").newLine()
    doubleHeight(false).bold(false)
    text("Printer Test Page").newLine()

    alignLeft()
    // Every separator and row uses width 32, so columns line up under the rule lines. Change these
    // widths together.
    separator('=', width = 32)

    twoColumnRow("Font", "ABCDEFG abcdefg", width = 32)

    bold(true)
    twoColumnRow("Bold", "ABCDEFG abcdefg", width = 32)
    bold(false)

    underline(true)
    twoColumnRow("Underline", "ABCDEFG", width = 32)
    underline(false)

    doubleWidth(true).text("Wide!").newLine().doubleWidth(false)
    doubleHeight(true).text("Tall!").newLine().doubleHeight(false)

    separator('-', width = 32)

    threeColumnRow("Item", "Qty", "Amount", width = 32)
    threeColumnRow("Latte", "2", "8.00", width = 32)
    threeColumnRow("Croissant", "1", "3.50", width = 32)

    separator('-', width = 32)
    bold(true)
    // The total agrees with the rows above: 8.00 plus 3.50 gives 11.50.
    twoColumnRow("TOTAL", "11.50", width = 32)
    bold(false)

    newLine()
    alignCenter()
    text("Barcode (EAN-13)").newLine()
    barcode(2, "5901234123457", 80, 2)

    newLine()
    text("QR Code").newLine()
    qrCode("https://printing.example/printer-test", 49, 6)

    newLine()
    alignCenter()
    text("If this page printed clearly,").newLine()
    text("your printer is configured correctly.").newLine()

    // Feeding before the cut keeps the last printed lines from being cut off.
    feedAndCut()
}
