package com.seldaro.printing.transport

/**
 * Global registry of MFi External Accessory protocol strings.
 *
 * **Default set** — common receipt-printer protocol strings:
 *
 * - `com.starmicronics.starproprotocol`
 * - `com.starmicronics.starproprotocollite`
 * - `com.bixolon.protocol`
 * - `com.epson.escpos`
 * - `com.issc.datapath`
 */
object MfiProtocolRegistry {

    /**
     * The defaults are present from first access. Entries are only ever added, never removed, so
     * all() can only grow.
     */
    private val protocols: MutableSet<String> = mutableSetOf(
        "com.starmicronics.starproprotocol",
        "com.starmicronics.starproprotocollite",
        "com.bixolon.protocol",
        "com.epson.escpos",
        "com.issc.datapath",
    )

    /**
     * Registers an external accessory protocol string.
     * No-op if already registered (set semantics).
     */
    fun register(protocolString: String) {
        protocols.add(protocolString)
    }

    /** Returns an immutable snapshot of all registered protocol strings. */
    fun all(): Set<String> = protocols.toSet()
}
