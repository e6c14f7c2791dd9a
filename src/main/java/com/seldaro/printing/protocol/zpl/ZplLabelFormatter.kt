package com.seldaro.printing.protocol.zpl

/**
 * Pre-built ZPL label templates for common use cases.
 * No Android dependencies.
 */
class ZplLabelFormatter {

    /**
     * Generate a shipping label ZPL with AWB number, barcode, sender/receiver info.
     *
     * @param awb        Air Waybill / tracking number
     * @param courierName Courier name
     * @param senderName  Sender name
     * @param senderAddress Sender address line 1
     * @param senderCityState Sender city, state, zip
     * @param recipientName Recipient name
     * @param recipientAddress Recipient address line 1
     * @param recipientCityState Recipient city, state, zip
     * @param recipientPhone Recipient phone
     * @param orderRef Order reference number
     * @param weight Weight string (e.g. "1.5 kg")
     * @param date Pickup date string
     * @return ByteArray ZPL payload
     */
    fun formatShippingLabel(
        awb: String,
        courierName: String,
        senderName: String,
        senderAddress: String,
        senderCityState: String,
        recipientName: String,
        recipientAddress: String,
        recipientCityState: String,
        recipientPhone: String,
        orderRef: String,
        weight: String = "",
        date: String = ""
    ): ByteArray {
        // Coordinates are in dots for a 203 dpi printer and a 4 x 6 inch label: 812 = 4 * 203 and
        // 1218 = 6 * 203.
        val b = ZplBuilder()
        b.start()
            .printWidth(812)      // 4" at 203dpi
            .labelLength(1218)    // 6" at 203dpi
            .labelHome(0, 0)

        // Header: courier name
        b.fieldOrigin(20, 20).font(40).fieldData(courierName.uppercase())

        // AWB barcode
        b.fieldOrigin(20, 80).barcodeCode128(awb, height = 80, interpretLine = true)

        // ─── FROM section ───
        b.fieldOrigin(10, 10).graphicBox(792, 1198, 4)  // Border
        // Dividers run from x 20 to 792, which stays inside the border drawn from x 10 to 802.
        b.fieldOrigin(20, 220).graphicBox(772, 4)         // Horizontal divider
        b.fieldOrigin(20, 240).font(28).fieldData("FROM:")
        // Caller text reaches the label only through fieldData, which hex-escapes ^, ~ and _.
        b.fieldOrigin(20, 285).font(32).fieldData(senderName)
        b.fieldOrigin(20, 330).font(24).fieldData(senderAddress)
        b.fieldOrigin(20, 365).font(24).fieldData(senderCityState)

        // ─── TO section ───
        b.fieldOrigin(20, 430).graphicBox(772, 4)         // Horizontal divider
        b.fieldOrigin(20, 450).font(28).fieldData("TO:")
        b.fieldOrigin(20, 500).font(44).fieldData(recipientName)
        b.fieldOrigin(20, 560).font(32).fieldData(recipientAddress)
        b.fieldOrigin(20, 605).font(32).fieldData(recipientCityState)
        b.fieldOrigin(20, 650).font(28).fieldData("Phone: $recipientPhone")

        // ─── Footer ───
        b.fieldOrigin(20, 750).graphicBox(772, 4)         // Horizontal divider

        // QR code with order ref
        b.fieldOrigin(580, 800).qrCode(orderRef, magnification = 8)
        // The QR code sits at x 580 on this same row, so this text column must stay to its left.
        b.fieldOrigin(20, 800).font(24).fieldData("Order Ref:")
        // orderRef is printed twice: here as text and above in the QR code.
        b.fieldOrigin(20, 840).font(28).fieldData(orderRef)

        // An empty weight or date omits its line, and the other lines keep their fixed positions.
        if (weight.isNotEmpty()) {
            b.fieldOrigin(20, 900).font(24).fieldData("Weight: $weight")
        }
        if (date.isNotEmpty()) {
            b.fieldOrigin(20, 940).font(24).fieldData("Date: $date")
        }

        // End
        b.printQuantity(1).end()
        return b.build()
    }
}
