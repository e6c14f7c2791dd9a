package com.seldaro.printing.driver

/** Android-specific PrinterService factory */
fun createBluetoothPrinterService(): PrinterService = AndroidBluetoothPrinterService()
