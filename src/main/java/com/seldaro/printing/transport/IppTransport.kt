package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.protocol.ipp.IppClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [PrinterTransport] backed by [IppClient].
 *
 * Each [write] call submits the entire [bytes] as a single IPP Print-Job document
 * (document-format defaults to `application/pdf`; override via [documentFormat]
 * parameter).
 *
 * [read] uses `Get-Job-Attributes` to report the state of the last submitted job.
 *
 * Concurrency
 * ────────────
 * IPP is HTTP POST — no persistent connection.
 * A [Mutex] guards Print-Job submission to serialise job-creation and prevent
 * interleaving of attribute parsing.
 */
class IppTransport(
    override val deviceId: DeviceId,
    private val httpClient: HttpClient = defaultClient(),
    /** MIME type of the document being sent. Defaults to PDF. */
    private val documentFormat: String = "application/pdf",
) : PrinterTransport {

    init {
        // Any other scheme fails construction with IllegalArgumentException, so the else branch in
        // ippUri only ever sees "ipp".
        require(deviceId.scheme in setOf("ipp", "ipps", "ipp-tcp")) {
            "IppTransport requires ipp:// or ipps:// or ipp-tcp:// scheme; got $deviceId"
        }
    }

    private val client = IppClient(httpClient)
    private val writeMutex = Mutex()

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    /**
     * [PrinterTransport] capabilities: [read] reports the last job's state, and each [write] is
     * one whole job rather than a stream.
     */
    override val capabilities: TransportCapabilities = TransportCapabilities(
        supportsReadback = true,
        supportsStreaming = false,
        maxPayloadBytes = null
    )

    /**
     * IPP has no persistent channel to open; connectivity is verified by a
     * `Get-Printer-Attributes` request.
     * Transitions: Connecting → Connected (or Errored).
     */
    override suspend fun open(): Result<Unit> {
        // Connecting is published before the request, so collectors see the attempt even while the
        // request waits on a timeout.
        _state.value = TransportState.Connecting
        return try {
            val resp = client.getPrinterAttributes(ippUri())
            if (resp.isSuccess) {
                _state.value = TransportState.Connected
                Result.success(Unit)
            } else {
                // The status is printed in hex without a prefix. For example, statusCode 1024
                // gives "400".
                val err = PrintError.Transport.IoFailure("IPP status ${resp.statusCode.toString(16)}")
                _state.value = TransportState.Errored(err)
                Result.failure(IllegalStateException(err.message))
            }
        } catch (t: CancellationException) {
            // CancellationException is itself an Exception, so it must be rethrown before the
            // generic catch. Otherwise cancellation would turn into a failed Result.
            throw t
        } catch (t: Exception) {
            val err = PrintError.Transport.IoFailure(t.message ?: "open failed")
            _state.value = TransportState.Errored(err)
            Result.failure(t)
        }
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> {
        // The return inside withLock still releases the lock. Serialising means currentJobId holds
        // the id of the last job to finish submitting.
        writeMutex.withLock {
            return try {
                val resp = client.printJob(
                    printerUri = ippUri(),
                    documentData = bytes,
                    documentFormat = documentFormat,
                    jobName = "Acme Print Job",
                )
                if (resp.isSuccess) {
                    // Only a successful submission replaces the id. It becomes null when job-id is
                    // missing or not numeric, and read then returns empty bytes.
                    currentJobId = resp.attributes["job-id"]?.toIntOrNull()
                    Result.success(Unit)
                } else {
                    val err = PrintError.Transport.IoFailure("Print-Job IPP status 0x${resp.statusCode.toString(16)}")
                    _state.value = TransportState.Errored(err)
                    Result.failure(IllegalStateException(err.message))
                }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                val err = PrintError.Transport.IoFailure(t.message ?: "write failed")
                _state.value = TransportState.Errored(err)
                Result.failure(t)
            }
        }
    }

    /**
     * Polls `Get-Job-Attributes` for the last submitted job and returns its
     * `job-state` attribute as UTF-8 bytes (`unknown` when absent).
     * Returns empty when no job has been submitted yet.
     */
    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> {
        // Having no job yet is a success with zero bytes, not an error. A read failure never
        // changes state.
        val jobId = currentJobId ?: return Result.success(ByteArray(0))
        return try {
            val resp = client.getJobAttributes(
                printerUri = ippUri(),
                jobId = jobId,
            )
            // Serialize a compact status line.
            val jobState = resp.attributes["job-state"] ?: "unknown"
            Result.success(jobState.encodeToByteArray())
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            Result.failure(t)
        }
    }

    override suspend fun close() {
        try {
            // The client is closed even when the caller supplied it, so it is owned by this
            // transport from construction on.
            httpClient.close()
        } catch (t: CancellationException) {
            throw t
        } catch (_: Exception) {
            // Intentional swallow — close is best-effort
        }
        // This line runs after any swallowed close failure, so state ends Disconnected unless the
        // coroutine was cancelled.
        _state.value = TransportState.Disconnected
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /** ID of the most recently submitted job; used by [read]. */
    private var currentJobId: Int? = null

    private fun ippUri(): String {
        val scheme = deviceId.scheme
        return when (scheme) {
            "ipps"    -> "ipps://${deviceId.identifier}"
            "ipp-tcp" -> "http://${deviceId.identifier}"
            else      -> "ipp://${deviceId.identifier}"
        }
    }

    companion object {
        private fun defaultClient(): HttpClient = HttpClient {
            // Each request may take 30 s in total, of which at most 5 s is spent connecting.
            install(HttpTimeout) {
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 5_000
            }
        }
    }
}
