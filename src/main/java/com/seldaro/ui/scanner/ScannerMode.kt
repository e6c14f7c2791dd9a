/*
 * Selects which title and field label the manual entry screen shows.
 */
package com.seldaro.ui.scanner

enum class ScannerMode {
    QR_CODE,
    BAR_CODE,
}
