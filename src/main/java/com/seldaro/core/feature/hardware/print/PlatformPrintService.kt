/*
 * Contract for printing HTML content and checking whether printing is available.
 */
package com.seldaro.core.feature.hardware.print

interface PlatformPrintService {
    suspend fun printHtml(htmlContent: String, jobName: String): PrintResult
    fun isSupported(): Boolean
}
