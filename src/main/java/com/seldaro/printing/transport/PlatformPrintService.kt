package com.seldaro.printing.transport

import com.seldaro.printing.model.PrintResult

/**
 * Platform service for printing HTML via the OS native print dialog or print manager.
 *
 * - **Android**: [AndroidPlatformPrintService].
 *
 * Use [createPlatformPrintService] to obtain the platform-correct instance:
 * ```kotlin
 * val service = createPlatformPrintService()
 * if (service.isSupported) service.printHtml(html, "Invoice #123")
 * ```
 */
interface PlatformPrintService {
    /** True when OS-native HTML print dialog is available on this platform. */
    val isSupported: Boolean

    /**
     * Sends [htmlContent] to the platform print system as an OS print job.
     *
     * @param htmlContent Fully-rendered HTML string.
     * @param jobName     Human-readable name shown in the system print queue.
     * @return The outcome of the print job.
     */
    suspend fun printHtml(htmlContent: String, jobName: String): PrintResult
}
