package com.seldaro.printing.transport

/**
 * Each call creates a new AndroidPlatformPrintService instance.
 */
actual fun createPlatformPrintService(): PlatformPrintService = AndroidPlatformPrintService()
