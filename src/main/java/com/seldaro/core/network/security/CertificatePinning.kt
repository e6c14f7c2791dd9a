package com.seldaro.core.network.security

import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.atomic.AtomicReference

/**
 * Certificate pinning configuration.
 *
 * Endpoint pinning is **opt-in**: nothing is pinned until [CertificatePinning.configureDefaults] is called
 * or pins are added with [addPin] and [enabled] is set.
 *
 * The recommended pin is the SPKI SHA-256 hash of the CA the server certificate chains to, NOT the leaf
 * certificate. [spkiSha256Pin] computes `pin-sha256` hashes directly from a certificate's DER, and
 * [SeldaroCertificatePins] ships root/intermediate CA fingerprints as a starting point. This class is a
 * **data source** consumed by [installCertificatePinning], which installs the pins into the client's engine.
 *
 * Pinning applies to the **OkHttp** engine. On other engines [installCertificatePinning] throws when
 * [failClosed] is set, and otherwise logs a warning and proceeds with standard (unpinned) TLS.
 * [enforceForProduction] checks during SDK initialization that pinning is enabled: without it, it throws
 * when [failClosed] is set, logs at info level on platforms that cannot pin, and logs an error elsewhere.
 */
object CertificatePinning {
    private const val TAG = "CertificatePinning"

    /**
     * Master switch — endpoint pinning is off (standard TLS) until explicitly enabled. [configureDefaults]
     * turns it on after installing pins. Read on the networking path, hence `@Volatile`.
     */
    @Volatile
    var enabled: Boolean = false

    /**
     * Fail-closed gate. When false (default) a client without pins logs and proceeds with standard TLS;
     * set to true to make [enforceForProduction] (and a non-OkHttp engine) throw instead.
     */
    @Volatile
    var failClosed: Boolean = false

    /**
     * Pin map. The [AtomicReference] container makes every read a **consistent snapshot** and every update an
     * **atomic read-modify-write** via lock-free `compareAndSet` retries, so concurrent [addPin] calls never
     * lose a host write.
     */
    private val pins = AtomicReference<Map<String, Set<String>>>(emptyMap())

    /**
     * Add a pin for a specific hostname; atomic per entry.
     * [sha256Pin] must be the `pin-sha256` value (base64 SHA-256 of the SPKI), e.g. via [spkiSha256Pin].
     */
    fun addPin(hostname: String, sha256Pin: String) {
        // Lock-free update: build a new map from the snapshot and publish it only if no other
        // writer replaced the snapshot in the meantime, otherwise retry against the fresh map.
        // Stored maps are never mutated, so a reader holding an old snapshot sees it unchanged.
        while (true) {
            val current = pins.get()
            // Adding a pin that is already present leaves the set unchanged, so duplicates are
            // harmless.
            val updated = current + (hostname to ((current[hostname] ?: emptySet()) + sha256Pin))
            if (pins.compareAndSet(current, updated)) return
        }
    }

    /** Get all pins for a hostname. */
    fun getPins(hostname: String): Set<String> = pins.get()[hostname] ?: emptySet()

    /** Whether pins are configured for a hostname. */
    fun hasPins(hostname: String): Boolean = hostname in pins.get()

    /** Hostnames that currently have pins configured. */
    fun hostnames(): Set<String> = pins.get().keys

    /** Clear all pins. */
    fun clearAll() = pins.set(emptyMap())

    /**
     * Configures the default [pinHashes] (base64 SPKI SHA-256 hashes) for the SDK's endpoints and enables
     * pinning. Provide a backup pin alongside the active one so a certificate rotation never orphans you.
     * For other hosts, [addPin] them individually instead.
     */
    fun configureDefaults(vararg pinHashes: String) = configureDefaults(pinHashes.toList())

    /** Collection overload of [configureDefaults] — prefer this from Java callers. */
    fun configureDefaults(pinHashes: Collection<String>) {
        // Every hash goes to all four hosts. For example, two hashes give two pins per host, eight
        // in total. An empty collection adds nothing; enabled is set only when some host has pins.
        for (pin in pinHashes) {
            addPin("api.vendor.example", pin)
            addPin("qa.api.vendor.example", pin)
            addPin("media.vendor.example", pin)
            addPin("maven.vendor.example", pin)
        }
        // Set after the pins are stored, so a reader that sees enabled = true also sees them.
        if (pins.get().isNotEmpty()) enabled = true
    }

    /**
     * Call during SDK initialization: with pinning disabled it proceeds with standard TLS after a log —
     * unless [failClosed], which throws [IllegalStateException] so a release build can never silently ship
     * unpinned. On platforms without native pinning support ([platformSupportsCertificatePinning] false)
     * the log is informational only.
     */
    fun enforceForProduction() {
        // Only the enabled flag is checked here, not whether any host actually has pins.
        if (!enabled) {
            if (failClosed) {
                error(
                    "Certificate pinning is required (failClosed=true) but no pins are configured. " +
                        "Call CertificatePinning.configureDefaults() with valid SPKI pin hashes during " +
                        "SDK initialization, or set CertificatePinning.failClosed = false.",
                )
            }
            // Without platform pinning support, missing pins are expected, so this logs at info
            // rather than error.
            if (!platformSupportsCertificatePinning) {
                SeldaroLogger.i(
                    TAG,
                    "Production mode without certificate pins — this platform cannot pin (the browser " +
                        "validates TLS itself); continuing with standard TLS.",
                )
            } else {
                SeldaroLogger.e(
                    TAG,
                    "Production mode without certificate pins — continuing with standard TLS. Call " +
                        "configureDefaults() with real SPKI hashes to enable pinning.",
                )
            }
        }
    }
}
