/*
 * Supplies the Android implementation behind the common print service interface.
 */
package com.seldaro.core.feature.hardware.print

internal fun createPlatformPrintService(): PlatformPrintService =
    AndroidPlatformPrintService()
