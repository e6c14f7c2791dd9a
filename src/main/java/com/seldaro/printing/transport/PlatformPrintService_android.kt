/*
 * Supplies the platform print service on Android, building a new AndroidPlatformPrintService on
 * each call.
 */
package com.seldaro.printing.transport

fun createPlatformPrintService(): PlatformPrintService = AndroidPlatformPrintService()
