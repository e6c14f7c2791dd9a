package com.seldaro.printing.driver

/** Android-specific PrinterService factory */
actual fun createBluetoothPrinterService(): PrinterService = AndroidBluetoothPrinterService()
