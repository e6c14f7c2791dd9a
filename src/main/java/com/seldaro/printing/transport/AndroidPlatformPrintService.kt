/*
 * Prints an HTML string with the Android system print service. The string is loaded into an
 * off-screen WebView on the main thread, and once the page has loaded, a print adapter built from
 * that WebView is passed to PrintManager. Without a Context in AndroidPrintContextHolder, it
 * returns ERROR and reports itself unsupported. SUCCESS only means the job reached the print
 * dialog.
 */
package com.seldaro.printing.transport

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.seldaro.printing.model.PrintResult
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidPlatformPrintService : PlatformPrintService {
    // Holds the WebView so it stays alive until its page has loaded and is handed to printing.
    private var printWebView: WebView? = null

    override suspend fun printHtml(htmlContent: String, jobName: String): PrintResult {
        val context = AndroidPrintContextHolder.context ?: return PrintResult.ERROR
        // A WebView has to be created and driven on the main thread, so the whole load-and-print
        // sequence runs there.
        return withContext(Dispatchers.Main) {
            try {
                // The page is handed to the system print dialog once the WebView has finished rendering it.
                suspendCancellableCoroutine { cont ->
                    val webView = WebView(context)
                    printWebView = webView
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // The local webView still keeps the view reachable while its adapter
                            // is built below.
                            printWebView = null
                            val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                                ?: run {
                                    cont.resume(PrintResult.ERROR)
                                    return
                                }
                            val printAdapter = webView.createPrintDocumentAdapter(jobName)
                            printManager.print(
                                jobName,
                                printAdapter,
                                PrintAttributes.Builder().build(),
                            )
                            cont.resume(PrintResult.SUCCESS)
                        }
                    }
                    webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the caller's coroutine stops instead of getting
                // ERROR.
                if (e is CancellationException) throw e
                PrintResult.ERROR
            }
        }
    }

    override val isSupported: Boolean get() = AndroidPrintContextHolder.context != null
}
