/*
 * Holds one printable line item; the formatter reads its name, quantity and total.
 */
package com.seldaro.core.feature.hardware.printer.escpos

/**
 * Receipt item for printing
 */
@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING
)
/**
 * total is printed as given and is not computed from price, quantity or tax.
 */
data class ReceiptItem(
    val name: String,
    val quantity: Int,
    val price: Double,
    val tax: Double = 0.0,
    val total: Double
)
