package com.seldaro.commerce.feature.document.handler

import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.DocumentGenerator
import com.seldaro.commerce.feature.document.generator.InvoiceHtmlGenerator
import com.seldaro.commerce.feature.document.generator.SaleReceiptHtmlGenerator
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.commerce.feature.document.model.SaleReceiptDocumentData
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.PrintResult
import com.seldaro.printing.transport.PlatformPrintService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Handler for document printing operations.
 * Coordinates document generation and printing via PlatformPrintService.
 */
class DocumentPrintHandler {

    /**
     * SupervisorJob keeps one failed print from cancelling the scope and later prints. Uncaught
     * failures go to the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.Default +
        SeldaroScope.loggingExceptionHandler("DocumentPrintHandler")
    )

    // Resolved lazily from the root Koin scope
    private val printService: PlatformPrintService by lazy {
        // Koin is first queried on the first print. That access sits inside printDocument's try
        // block, so a missing definition is logged and returned as ERROR.
        KoinPlatform.getKoin().get<PlatformPrintService>()
    }
    private val invoiceGenerator = InvoiceHtmlGenerator()
    private val saleReceiptGenerator = SaleReceiptHtmlGenerator()

    // ---- Observable State ----

    private val _isPrinting = MutableStateFlow(false)

    // Runs print calls on this instance one at a time so they do not overwrite the shared state.
    private val printMutex = Mutex()
    
    /**
     * Whether a print operation is currently in progress
     */
    val isPrinting: StateFlow<Boolean> = _isPrinting.asStateFlow()

    private val _lastResult = MutableStateFlow<PrintResult?>(null)
    
    /**
     * Result of the last print operation (null if none performed)
     */
    val lastResult: StateFlow<PrintResult?> = _lastResult.asStateFlow()

    // ---- Public API: Invoice ----

    /**
     * Print an invoice document
     * @param data Invoice document data
     * @param config Print configuration options
     */
    fun printInvoice(
        data: InvoiceDocumentData,
        config: DocumentConfig = DocumentConfig()
    ) {
        // The job name includes the invoice id so print queues can tell jobs apart.
        val jobName = "Invoice_${data.invoice.invoiceId}"
        printDocumentAsync(invoiceGenerator, data, config, jobName)
    }

    // ---- Public API: Sale Receipt ----

    /**
     * Print a sale receipt document
     * @param data Sale receipt document data
     * @param config Print configuration options
     */
    fun printSaleReceipt(
        data: SaleReceiptDocumentData,
        config: DocumentConfig = DocumentConfig()
    ) {
        // An empty receipt number gives the job name "Receipt_".
        val jobName = "Receipt_${data.receiptNumber}"
        printDocumentAsync(saleReceiptGenerator, data, config, jobName)
    }

    // ---- Generic Document Printing ----

    /**
     * Generic method to print any document type using its generator
     * Launches the print operation in a coroutine scope
     * 
     * @param generator The document generator to use
     * @param data The document data
     * @param config Print configuration options
     * @param jobName Name for the print job
     */
    fun <T> printDocumentAsync(
        generator: DocumentGenerator<T>,
        data: T,
        config: DocumentConfig,
        jobName: String
    ) {
        // This returns at once. The outcome is only visible through isPrinting and lastResult.
        scope.launch {
            printDocument(generator, data, config, jobName)
        }
    }

    /**
     * Suspend function to print a document
     * Use this when you need to wait for the result
     * 
     * @param generator The document generator to use
     * @param data The document data
     * @param config Print configuration options
     * @param jobName Name for the print job
     * @return The print result
     */
    suspend fun <T> printDocument(
        generator: DocumentGenerator<T>,
        data: T,
        config: DocumentConfig,
        jobName: String
    ): PrintResult = printMutex.withLock {
        // Both flows are shared by all calls on this instance. lastResult is cleared at the start
        // so observers do not read the previous job's result as this one's.
        _isPrinting.value = true
        _lastResult.value = null
        
        try {
            val html = generator.generateHtml(data, config)
            val result = printService.printHtml(html, jobName)
            _lastResult.value = result
            result
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine actually cancels instead of being reported
            // as a print ERROR.
            if (e is CancellationException) throw e
            SeldaroLogger.e("DocumentPrintHandler", "Print failed: ${e.message}", e)
            PrintResult.ERROR.also { _lastResult.value = it }
        } finally {
            // This runs on success, failure and cancellation alike, so isPrinting is always reset
            // when this call ends.
            _isPrinting.value = false
        }
    }

    companion object {
        /**
         * Get shared instance via Koin DI
         */
        fun shared(): DocumentPrintHandler {
            // State flows live per instance, so callers that print and callers that observe must
            // get the same instance from Koin.
            return KoinPlatform.getKoin().get<DocumentPrintHandler>()
        }
    }
}
