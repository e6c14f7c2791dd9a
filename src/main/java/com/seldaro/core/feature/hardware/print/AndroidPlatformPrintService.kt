/*
 * Prints an HTML string on Android by loading it into an off-screen WebView and, once the page has
 * finished loading, passing the WebView's print adapter to the system PrintManager. The suspending
 * call switches to the main thread, waits until the load callback resumes it, and then returns a
 * PrintResult. Both printing and the support check depend on AndroidPrintContextHolder holding a
 * context.
 */
package com.seldaro.core.feature.hardware.print

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class AndroidPlatformPrintService : PlatformPrintService {
    // Holds the WebView so it stays alive until its page has loaded and is handed to printing.
    private var printWebView: WebView? = null

    override suspend fun printHtml(htmlContent: String, jobName: String): PrintResult {
        // Without a stored context no WebView can be built, so the call returns ERROR at once.
        val context = AndroidPrintContextHolder.context ?: return PrintResult.ERROR

        // WebView objects must be created and used on the main thread.
        return withContext(Dispatchers.Main) {
            try {
                suspendCancellableCoroutine { continuation ->
                    val webView = WebView(context)
                    printWebView = webView

                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            printWebView = null
                            val printManager = context.getSystemService(Context.PRINT_SERVICE)
                                as? PrintManager
                            if (printManager == null) {
                                continuation.resume(PrintResult.ERROR)
                                return
                            }
                            val printAdapter = webView.createPrintDocumentAdapter(jobName)
                            val attributes = PrintAttributes.Builder().build()
                            printManager.print(jobName, printAdapter, attributes)
                            // SUCCESS only means the job was passed to the print framework, not
                            // that anything was printed.
                            continuation.resume(PrintResult.SUCCESS)
                        }
                    }

                    webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the caller propagates instead of being reported as
                // ERROR.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("PlatformPrint", "printHtml failed for job '$jobName'", e)
                PrintResult.ERROR
            }
        }
    }

    override fun isSupported(): Boolean =
        AndroidPrintContextHolder.context != null
}
