/*
 * Implements the printing API on top of a persistent job queue and a printer registry, keeping at
 * most one open transport per device in a map guarded by a mutex. Callers connect a device first,
 * then submit documents. Submit picks the target device, checks the tenant context, encodes the
 * document, records a job in the queue, and writes the bytes over the live transport. It then
 * marks the job submitted, then in flight or failed, and may launch a background readback that
 * confirms the job. Per-role default devices are stored as JSON in user defaults under a
 * tenant-scoped key and cached in memory. Connection and job events go to a telemetry bus, and the
 * connection state is exposed as a StateFlow.
 */
package com.seldaro.printing.api

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.EncodeOptions
import com.seldaro.printing.protocol.PrintDocument
import com.seldaro.printing.queue.PrintErrorException
import com.seldaro.printing.queue.PrintQueue
import com.seldaro.printing.telemetry.PrintingTelemetryBus
import com.seldaro.printing.transport.PrinterTransport
import com.seldaro.storage.store.UserDefaults
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Concrete [PrintingApi] wiring [PrintQueue] and [PrinterRegistry].
 */
class RealPrintingApi(
    private val queue: PrintQueue,
    private val registry: PrinterRegistry,
    private val userDefaults: UserDefaults = UserDefaults.shared(),
    private val telemetryBus: PrintingTelemetryBus = PrintingTelemetryBus(),
) : PrintingApi {

    /**
     * SupervisorJob keeps a failing child, such as the purge sweep or a readback, from cancelling
     * its siblings or the scope. The handler logs any exception a child leaves uncaught.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("RealPrintingApi"),
    )

    // Startup sweep: purge terminal jobs older than 24h.
    init {
        scope.launch {
            try {
                // 24 × 60 × 60 × 1,000 = 86,400,000 ms, so only jobs that reached a terminal state
                // more than a day ago are removed. The call returns how many were purged.
                val purged = queue.purgeTerminal(olderThanMs = 24L * 60 * 60 * 1_000L)
                if (purged > 0) {
                    // The level is checked before the message is built, so the string
                    // interpolation is skipped when DEBUG is below the configured minimum level.
                    if (SeldaroLogger.Level.DEBUG.ordinal >= SeldaroLogger.minLevel.ordinal) {
                        SeldaroLogger.d("RealPrintingApi", "Startup sweep purged $purged terminal print job(s)")
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so scope cancellation propagates instead of being
                // logged as a sweep failure. The same pattern recurs in every catch block below.
                if (e is kotlin.coroutines.cancellation.CancellationException) throw e
                SeldaroLogger.w("RealPrintingApi", "Terminal-job purge sweep failed: ${e.message}")
            }
        }
    }

    /**
     * Holds open transports keyed by device. It is read and written only inside transportMutex,
     * and its key set is what PrintingState.Connected reports.
     */
    private val activeTransports = mutableMapOf<DeviceId, PrinterTransport>()
    private val transportMutex = Mutex()

    /**
     * Read into EncodeOptions on every submit, so a change applies to documents encoded
     * afterwards.
     */
    private var rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation
    /**
     * The in-memory role defaults, paired with the tenant key they were loaded under; together
     * they let cachedRoleDefaults detect a tenant switch.
     */
    private var defaultByRole: Map<PrinterRole, DeviceId>? = null
    private var defaultByRoleKey: String? = null

    private val _state = MutableStateFlow<PrintingState>(PrintingState.Idle)
    override val state: StateFlow<PrintingState> = _state.asStateFlow()

    /**
     * Eagerly starts collecting at construction, so value is current even with no subscribers. It
     * reads as an empty list until the queue first emits.
     */
    override val jobs: StateFlow<List<PrintJob>> = queue.jobs
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val pendingConfirmation: StateFlow<List<PrintJob>> = queue.pendingConfirmation
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val telemetry: Flow<PrintingTelemetry> = telemetryBus.events

    override fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> =
        registry.discover(filter)

    /**
     * The whole body runs under the mutex, so two concurrent connects for the same device cannot
     * both open a transport. An already-connected device gets a fresh handle without being
     * reopened.
     */
    override suspend fun connect(deviceId: DeviceId): Result<PrinterConnection> {
        transportMutex.withLock {
            if (activeTransports[deviceId] != null) {
                return Result.success(
                    SimplePrinterConnection(deviceId) { disconnect(deviceId) },
                )
            }
            // A null transport from the registry means the device's scheme has no transport here.
            // It is reported as UnsupportedOnPlatform with the platform label "current".
            val transport = registry.createTransport(deviceId)
                ?: return Result.failure(
                    PrintErrorException(
                        PrintError.Transport.UnsupportedOnPlatform("current", deviceId.scheme),
                    ),
                )
            // On an open failure the map and the state are left untouched. An
            // IllegalStateException is returned if the result carries no exception.
            val openResult = transport.open()
            if (openResult.isFailure) {
                return Result.failure(openResult.exceptionOrNull() ?: IllegalStateException("open failed"))
            }
            activeTransports[deviceId] = transport
            // Publishes a copied snapshot of every connected device id, not just the new one.
            _state.value = PrintingState.Connected(activeTransports.keys.toSet())
            telemetryBus.tryEmit(PrintingTelemetry.ConnectionOpened(deviceId))
            return Result.success(
                SimplePrinterConnection(deviceId) { disconnect(deviceId) },
            )
        }
    }

    /**
     * Disconnecting an unknown device only recomputes the state. When close throws, the transport
     * has already been removed and ConnectionClosed is still emitted.
     */
    override suspend fun disconnect(deviceId: DeviceId) {
        transportMutex.withLock {
            activeTransports.remove(deviceId)?.let { transport ->
                try {
                    transport.close()
                } catch (e: Exception) {
                    if (e is kotlin.coroutines.cancellation.CancellationException) throw e
                    SeldaroLogger.w("RealPrintingApi", "disconnect($deviceId) close threw: ${e.message}")
                }
                telemetryBus.tryEmit(PrintingTelemetry.ConnectionClosed(deviceId))
            }
            _state.value = if (activeTransports.isEmpty()) PrintingState.Idle
                else PrintingState.Connected(activeTransports.keys.toSet())
        }
    }

    /**
     * Succeeds once the bytes are written, not once they are printed. Confirmation comes later,
     * from the readback or from confirmPrinted.
     */
    override suspend fun submit(
        doc: PrintDocument,
        opts: PrintOptions,
    ): Result<PrintJobHandle> {
        // 1. Resolve target device.
        val targetDeviceId = opts.deviceId ?: defaultFor(opts.role)
            ?: return Result.failure(PrintErrorException(PrintError.Transport.NotConnected))

        // The lock is held only for the lookup; the transport found here is used after the lock is
        // released.
        val transport: PrinterTransport = transportMutex.withLock {
            activeTransports[targetDeviceId]
        } ?: return Result.failure(PrintErrorException(PrintError.Transport.NotConnected))

        // 2. Resolve tenant context. The idempotency key is scoped by appId and
        //    businessId, so refuse to print when either is blank rather than mixing
        //    tenants into one dedup namespace. Fail with a typed StorageFailure.
        val appId = AppContextHolder.resolvedAppId()
        val businessId = AppContextHolder.businessId
        if (appId.isBlank() || businessId.isBlank()) {
            val msg = "Printing tenant context is not set (appId='$appId', businessId='$businessId'). " +
                "Set AppContextHolder.appId/businessId (or SeldaroSDK appId) before printing so the " +
                "idempotency key is tenant-scoped and receipts cannot collide across businesses."
            SeldaroLogger.e("RealPrintingApi", msg)
            return Result.failure(
                PrintErrorException(PrintError.Queue.StorageFailure(msg)),
            )
        }

        // 3. Encode bytes.
        val encodeOpts = EncodeOptions(
            paperSize = opts.paperSize ?: PaperSize.Thermal80,
            rupeeFallback = rupeeFallback,
        )
        // Encode errors are returned unwrapped. No queue job exists yet, so there is nothing to
        // mark failed.
        val bytes = try {
            doc.encode(encodeOpts)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            val msg = "encode failed: ${e.message}"
            SeldaroLogger.e("RealPrintingApi", msg, e)
            return Result.failure(e)
        }

        // 4. Snapshot the options in their serializable form and encode via AppJson.
        val optsJson = AppJson.json.encodeToString(
            SerializablePrintOptions.serializer(),
            opts.toSerializable(),
        )

        // The job is stored before any byte is written, so a failed write still leaves a job that
        // retry can resend from its stored bytes.
        val jobResult = queue.submit(
            appId = appId,
            businessId = businessId,
            originatorId = opts.originatorId,
            sequence = opts.sequence,
            protocol = doc.protocol,
            transportUri = targetDeviceId.uri,
            documentBlob = bytes,
            optionsJson = optsJson,
        )
        // A queue failure returns before any telemetry is emitted or any byte is written.
        val job = jobResult.getOrElse { return Result.failure(it) }
        telemetryBus.tryEmit(PrintingTelemetry.JobSubmitted(job.id))

        // The order is markSubmitted, write, then markInFlight on success or markFailed on
        // failure. The reported duration covers only the write.
        queue.markSubmitted(job.id)
        val submitStartMs = clockMs()
        val writeResult = transport.write(bytes)
        if (writeResult.isFailure) {
            val msg = writeResult.exceptionOrNull()?.message ?: "write failed"
            queue.markFailed(job.id, msg)
            telemetryBus.tryEmit(
                PrintingTelemetry.JobFailed(job.id, PrintError.Transport.IoFailure(msg), durationMs = clockMs() - submitStartMs),
            )
            // The caller gets the transport's own exception, while telemetry carries it as
            // IoFailure.
            return Result.failure(writeResult.exceptionOrNull() ?: IllegalStateException("write failed"))
        }
        queue.markInFlight(job.id)

        // Best-effort receipt-presence readback, only when the transport
        // advertises it. On success the job is marked confirmed; otherwise
        // it stays in flight.
        if (transport.capabilities.supportsReadback) {
            // Launched on the class scope, so submit returns without waiting for the readback.
            scope.launchCheckPrintedById(job.id, transport, doc.protocol)
        }

        // Progress is reported once, after the write, with sent equal to total; a 512-byte
        // document gives Progress(512, 512).
        opts.onProgress?.invoke(Progress(bytesSent = bytes.size.toLong(), totalBytes = bytes.size.toLong()))
        return Result.success(PrintJobHandle(job.id))
    }

    override suspend fun cancel(jobId: String) {
        queue.cancel(jobId)
    }

    /**
     * Returns silently when the queue refuses the reset. The stored bytes are resent, not
     * re-encoded, so a fallback setting changed since the first submit does not apply.
     */
    override suspend fun retry(jobId: String) {
        // Reset the job in the queue, then re-write its stored bytes over a live transport.
        val job = queue.retry(jobId).getOrNull() ?: return
        // The live transport is found only if a DeviceId built from the stored URI matches the key
        // used when connecting.
        val deviceId = DeviceId(job.transportUri)
        val transport = transportMutex.withLock { activeTransports[deviceId] }
        if (transport == null) {
            // No live connection: mark the job failed so it can be retried after reconnecting.
            queue.markFailed(jobId, PrintError.Transport.NotConnected.message)
            return
        }
        // Follows the same submitted, write, in-flight-or-failed sequence as submit, but reports
        // nothing to the caller.
        queue.markSubmitted(job.id)
        val writeStartMs = clockMs()
        val writeResult = transport.write(job.documentBlob)
        if (writeResult.isFailure) {
            val msg = writeResult.exceptionOrNull()?.message ?: "write failed"
            queue.markFailed(job.id, msg)
            telemetryBus.tryEmit(
                PrintingTelemetry.JobFailed(job.id, PrintError.Transport.IoFailure(msg), durationMs = clockMs() - writeStartMs),
            )
            return
        }
        queue.markInFlight(job.id)
        if (transport.capabilities.supportsReadback) {
            scope.launchCheckPrintedById(job.id, transport, job.protocol)
        }
    }

    override suspend fun confirmPrinted(jobId: String) {
        // Read the job before confirming so submittedAt is available for the elapsed time.
        val job = queue.get(jobId)
        queue.confirmPrinted(jobId)
        // Telemetry is emitted only when the job exists and has submittedAt; with submittedAt
        // 1,000 and now 4,500, durationMs is 3,500.
        job?.submittedAt?.let { submittedAt ->
            telemetryBus.tryEmit(
                PrintingTelemetry.JobConfirmed(jobId, durationMs = clockMs() - submittedAt),
            )
        }
    }

    /**
     * Mirrors confirmPrinted, reading the job before the queue update and emitting JobFailed with
     * NotConnected.
     */
    override suspend fun reportNotPrinted(jobId: String) {
        val job = queue.get(jobId)
        queue.reportNotPrinted(jobId)
        job?.submittedAt?.let { submittedAt ->
            telemetryBus.tryEmit(
                PrintingTelemetry.JobFailed(jobId, PrintError.Transport.NotConnected, durationMs = clockMs() - submittedAt),
            )
        }
    }

    /**
     * Wall-clock epoch milliseconds, used for every duration in this class.
     */
    private fun clockMs(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * Loads the current tenant's map first, so other roles keep their devices. It then replaces
     * the cache with a copy holding the new entry and writes that copy to storage.
     */
    override fun configureDefault(role: PrinterRole, deviceId: DeviceId) {
        val current = cachedRoleDefaults().toMutableMap()
        current[role] = deviceId
        defaultByRole = current
        persistRoleDefaults(current)
    }

    /**
     * The first read for a tenant caches the result, even an empty map, so storage is read at most
     * once per tenant until configureDefault replaces the cache.
     */
    override fun defaultFor(role: PrinterRole): DeviceId? =
        cachedRoleDefaults()[role]

    /**
     * Returns the cache only when it exists and was loaded under the current key. Changing the
     * businessId changes the key and forces one reload.
     */
    private fun cachedRoleDefaults(): Map<PrinterRole, DeviceId> {
        val key = roleKey()
        val cached = defaultByRole
        if (cached != null && defaultByRoleKey == key) return cached
        return loadRoleDefaults().also {
            defaultByRole = it
            defaultByRoleKey = key
        }
    }

    override fun configureFallback(behavior: RupeeFallback) {
        rupeeFallback = behavior
    }

    fun currentRupeeFallback(): RupeeFallback = rupeeFallback

    /**
     * For appId "a1" and businessId "b2" the key is "print_defaults_a1_b2", so each tenant has its
     * own stored defaults.
     */
    private fun roleKey(): String =
        "print_defaults_${AppContextHolder.resolvedAppId()}_${AppContextHolder.businessId}"

    private fun loadRoleDefaults(): Map<PrinterRole, DeviceId> {
        val raw = userDefaults.retrieve(roleKey())
        if (raw.isEmpty()) return emptyMap()
        return try {
            val decoded: Map<String, String> = AppJson.json.decodeFromString(
                MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                raw,
            )
            // Each entry is converted on its own, so a role name that no longer matches a
            // PrinterRole constant drops only that entry. JSON that cannot be decoded at all
            // yields an empty map.
            decoded.mapNotNull { (roleName, devId) ->
                runCatching { PrinterRole.valueOf(roleName) to DeviceId(devId) }.getOrNull()
            }.toMap()
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            SeldaroLogger.w("RealPrintingApi", "loadRoleDefaults decode failed: ${e.message}")
            emptyMap()
        }
    }

    private fun persistRoleDefaults(map: Map<PrinterRole, DeviceId>) {
        // Stored as role name to device URI; a role R on URI U becomes {"R":"U"}, which
        // loadRoleDefaults reads back.
        val serial = map.entries.associate { (k, v) -> k.name to v.uri }
        userDefaults.store(
            roleKey(),
            AppJson.json.encodeToString(
                MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                serial,
            ),
        )
    }

    /**
     * Best-effort receipt-presence readback. IPP transports read back the
     * job state and confirm on a completed state; ESC/POS over a raw byte
     * pipe sends a real-time status request (DLE EOT 4) and confirms on a
     * non-empty reply that does not report paper end. On error the job stays in flight.
     */
    private fun CoroutineScope.launchCheckPrintedById(
        jobId: String,
        transport: PrinterTransport,
        protocol: ProtocolType,
    ) {
        // Runs in the receiver scope. Any failure is logged and leaves the job in flight, because
        // markConfirmed is never reached.
        launch {
            try {
                when {
                    // The scheme is checked before the protocol, so IPP devices take this branch
                    // whatever the document's protocol.
                    transport.deviceId.scheme in IPP_SCHEMES -> {
                        // Reads at most 64 bytes within 1 s. A failed read becomes null and does
                        // not confirm.
                        val response = transport.read(maxBytes = 64, timeoutMs = 1_000).getOrNull()
                        // Trimmed and lowercased text, so a reply of " Completed\n" matches
                        // "completed".
                        val statusCode = response?.decodeToString()?.trim()?.lowercase()
                        if (statusCode != null && statusCode in IPP_COMPLETED_JOB_STATES) {
                            queue.markConfirmed(jobId)
                        }
                    }
                    // Needs both the ESC/POS protocol and a raw-pipe scheme; any other combination
                    // does nothing.
                    protocol == ProtocolType.EscPos &&
                        transport.deviceId.scheme in RAW_BYTE_PIPE_SCHEMES -> {
                        // The result of this write is not checked; whether the job is confirmed
                        // depends only on the read that follows.
                        transport.write(byteArrayOf(0x10, 0x04, 0x04))
                        // The reply is capped at 4 bytes, and the read waits 1 s. A reply whose
                        // paper-end bits (5 and 6) are set does not confirm the job.
                        val response = transport.read(maxBytes = 4, timeoutMs = 1_000).getOrNull()
                        // Only the first reply byte is inspected: 0x12 and 0x60 is 0, so the job
                        // is confirmed; 0x72 and 0x60 is 0x60, so it is not.
                        if (response != null && response.isNotEmpty() &&
                            (response[0].toInt() and 0x60) == 0
                        ) {
                            queue.markConfirmed(jobId)
                        }
                    }
                }
            } catch (e: Exception) {
                if (e is kotlin.coroutines.cancellation.CancellationException) throw e
                SeldaroLogger.w("RealPrintingApi", "Status readback for $jobId failed: ${e.message}")
            }
        }
    }

    /**
     * Scheme sets are tested with plain string membership, so a scheme matches only when spelled
     * exactly as listed.
     */
    companion object {
        /** IPP-family URI schemes. */
        private val IPP_SCHEMES = setOf("ipp", "ipps", "ipp-tcp")

        /** Schemes whose transports pass raw bytes straight to the printer. */
        private val RAW_BYTE_PIPE_SCHEMES = setOf("tcp", "bt", "ble", "usb")

        /**
         * IPP `job-state` values that mean the job completed
         * (9 is the numeric `completed` state).
         */
        private val IPP_COMPLETED_JOB_STATES = setOf("9", "completed")
    }
}
