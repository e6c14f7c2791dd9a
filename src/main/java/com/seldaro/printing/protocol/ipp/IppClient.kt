/*
 * Encodes IPP requests for four operations (print a document, read printer attributes, read job
 * attributes, cancel a job) with IppWriter and sends each one as an HTTP POST. Every public method
 * takes the same path. An encoder builds the binary request and draws a fresh request id from the
 * shared counter. sendIppRequest then turns the ipp or ipps address into an http or https URL,
 * adding port 631 when none is given, posts the bytes as application/ipp and hands the whole reply
 * body to IppDecoder. The counter is the only state kept between calls.
 */
package com.seldaro.printing.protocol.ipp

import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

/** IPP client — submits print jobs and queries printer/job attributes over HTTP. */
class IppClient(private val httpClient: HttpClient) {

    /**
     * All four encoders share this counter, and each encoded request uses up one value, even if
     * the HTTP call later fails.
     */
    private val requestIdCounter: IppCounter = atomicCounter()

    suspend fun printJob(
        printerUri: String,
        documentData: ByteArray,
        documentFormat: String = "application/pdf",
        jobName: String = "Seldaro Print Job",
        requestingUserName: String = "seldaro",
    ): IppResponse {
        val request = encodePrintJob(printerUri, documentData, documentFormat, jobName, requestingUserName)
        return sendIppRequest(printerUri, request)
    }

    suspend fun getPrinterAttributes(printerUri: String, requestingUserName: String = "seldaro"): IppResponse {
        val request = encodeGetPrinterAttributes(printerUri, requestingUserName)
        return sendIppRequest(printerUri, request)
    }

    suspend fun getJobAttributes(printerUri: String, jobId: Int, requestingUserName: String = "seldaro"): IppResponse {
        val request = encodeGetJobAttributes(printerUri, jobId, requestingUserName)
        return sendIppRequest(printerUri, request)
    }

    suspend fun cancelJob(printerUri: String, jobId: Int, requestingUserName: String = "seldaro"): IppResponse {
        val request = encodeCancelJob(printerUri, jobId, requestingUserName)
        return sendIppRequest(printerUri, request)
    }

    private suspend fun sendIppRequest(printerUri: String, body: ByteArray): IppResponse {
        val httpUrl = withDefaultIppPort(printerUri)
            .replaceFirst("ipp://", "http://")
            .replaceFirst("ipps://", "https://")
        val httpResponse: HttpResponse = httpClient.post(httpUrl) {
            contentType(ContentType("application", "ipp"))
            headers { append("User-Agent", "Seldaro-Printing/2.2.0") }
            setBody(body)
        }
        // The full reply is read into memory first, since IppDecoder works on one complete byte
        // array.
        return IppDecoder.decode(httpResponse.bodyAsChannel().readRemaining().readByteArray())
    }

    /** Adds the standard IPP port 631 to an ipp/ipps address that names no port. */
    private fun withDefaultIppPort(uri: String): String {
        val scheme = when {
            uri.startsWith("ipp://") -> "ipp://"
            uri.startsWith("ipps://") -> "ipps://"
            else -> return uri
        }
        val rest = uri.substring(scheme.length)
        // The authority ends at the first '/', '?' or '#', or at the end of the string when none
        // of them occurs.
        val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) rest.length else it }
        val authority = rest.substring(0, end)
        // Userinfo before the last '@' and an IPv6 literal up to ']' are cut off so that their
        // colons are not taken as a port: user:pw@host and [fe80::1] still get :631, while
        // [fe80::1]:8631 is left as it is.
        if (authority.substringAfterLast('@').substringAfterLast(']').contains(':')) return uri
        return scheme + authority + ":631" + rest.substring(end)
    }

    // ─── Encoders ─────────────────────────────────────────────────────────────

    private fun encodePrintJob(
        printerUri: String, documentData: ByteArray, documentFormat: String,
        jobName: String, requestingUserName: String,
    ): ByteArray = IppWriter().apply {
        // Charset and natural language come first in the operation group, as IPP expects of every
        // request, and all four encoders use this same order.
        versionAndOp(IppOp.PRINT_JOB, requestIdCounter.next())
        beginGroup(IppGroup.OPERATION_ATTRIBUTES)
        attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
        attribute(IppTag.NATURAL_LANG, "attributes-natural-language", "en")
        attribute(IppTag.URI, "printer-uri", printerUri)
        attribute(IppTag.NAME_WITHOUT_LANG, "requesting-user-name", requestingUserName)
        attribute(IppTag.NAME_WITHOUT_LANG, "job-name", jobName)
        attribute(IppTag.MIME_MEDIA_TYPE, "document-format", documentFormat)
        endAttributes()
        // The document is appended after the end-of-attributes tag, so it must stay the last
        // write.
        raw(documentData)
    }.toBytes()

    private fun encodeGetPrinterAttributes(printerUri: String, requestingUserName: String): ByteArray =
        IppWriter().apply {
            // This uses the print-job operation attributes without job name and document format,
            // and nothing follows the attribute section.
            versionAndOp(IppOp.GET_PRINTER_ATTRIBUTES, requestIdCounter.next())
            beginGroup(IppGroup.OPERATION_ATTRIBUTES)
            attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
            attribute(IppTag.NATURAL_LANG, "attributes-natural-language", "en")
            attribute(IppTag.URI, "printer-uri", printerUri)
            attribute(IppTag.NAME_WITHOUT_LANG, "requesting-user-name", requestingUserName)
            endAttributes()
        }.toBytes()

    private fun encodeGetJobAttributes(printerUri: String, jobId: Int, requestingUserName: String): ByteArray =
        IppWriter().apply {
            versionAndOp(IppOp.GET_JOB_ATTRIBUTES, requestIdCounter.next())
            beginGroup(IppGroup.OPERATION_ATTRIBUTES)
            attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
            attribute(IppTag.NATURAL_LANG, "attributes-natural-language", "en")
            attribute(IppTag.URI, "printer-uri", printerUri)
            // The job is named by printer-uri plus an integer job-id, and requesting-user-name
            // comes after it.
            attributeInt(IppTag.INTEGER, "job-id", jobId)
            attribute(IppTag.NAME_WITHOUT_LANG, "requesting-user-name", requestingUserName)
            endAttributes()
        }.toBytes()

    private fun encodeCancelJob(printerUri: String, jobId: Int, requestingUserName: String): ByteArray =
        IppWriter().apply {
            // This is identical to encodeGetJobAttributes except for the operation code.
            versionAndOp(IppOp.CANCEL_JOB, requestIdCounter.next())
            beginGroup(IppGroup.OPERATION_ATTRIBUTES)
            attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
            attribute(IppTag.NATURAL_LANG, "attributes-natural-language", "en")
            attribute(IppTag.URI, "printer-uri", printerUri)
            attributeInt(IppTag.INTEGER, "job-id", jobId)
            attribute(IppTag.NAME_WITHOUT_LANG, "requesting-user-name", requestingUserName)
            endAttributes()
        }.toBytes()
}

/** Creates the counter that supplies IPP request ids. */
fun atomicCounter(): IppCounter = SimpleIppCounter()
