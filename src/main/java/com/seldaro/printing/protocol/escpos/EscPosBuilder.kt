package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.model.CodePage
import com.seldaro.printing.model.RupeeFallback

/**
 * Fluent builder for ESC/POS command byte streams. Every method appends raw bytes
 * to an internal buffer and returns [this] for chaining. Call [build] to get the final
 * byte array.
 *
 * Rupee handling: the ₹ sign in text is replaced according to the configured
 * [rupeeFallback] before being written.
 */
class EscPosBuilder(private val rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation) {

    /**
     * build() copies this list into a new array, so the builder can keep appending afterwards.
     */
    private val buffer = mutableListOf<Byte>()

    // -------------------------------------------------------------------------
    // Basic commands
    // -------------------------------------------------------------------------

    fun initialize(): EscPosBuilder {
        // ESC @ resets the printer's mode settings to their defaults.
        buffer.addAll(listOf(0x1B, 0x40).map { it.toByte() })
        return this
    }

    fun text(content: String): EscPosBuilder {
        val processed = when (rupeeFallback) {
            // Other fallbacks pass ₹ through, and it is written as a three-byte UTF-8 sequence.
            RupeeFallback.RsAbbreviation   -> content.replace("₹", "Rs.")
            else                           -> content
        }
        // encodeToByteArray yields UTF-8, so any non-ASCII character becomes several bytes.
        buffer.addAll(processed.encodeToByteArray().toList())
        return this
    }

    fun newLine(): EscPosBuilder {
        buffer.add(0x0A)
        return this
    }

    fun bold(on: Boolean): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x45, if (on) 0x01 else 0x00).map { it.toByte() })
        return this
    }

    fun underline(on: Boolean): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x2D, if (on) 0x01 else 0x00).map { it.toByte() })
        return this
    }

    fun alignLeft(): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x61, 0x00).map { it.toByte() })
        return this
    }

    fun alignCenter(): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x61, 0x01).map { it.toByte() })
        return this
    }

    fun alignRight(): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x61, 0x02).map { it.toByte() })
        return this
    }

    fun doubleHeight(on: Boolean): EscPosBuilder {
        // ESC ! writes the whole print-mode byte with only this bit set, so a later doubleWidth
        // call clears double height, and the reverse is also true.
        buffer.addAll(listOf(0x1B, 0x21))
        buffer.add(if (on) 0x10 else 0x00)
        return this
    }

    fun doubleWidth(on: Boolean): EscPosBuilder {
        // This is the same ESC ! command as doubleHeight, so each call replaces the other's
        // setting.
        buffer.addAll(listOf(0x1B, 0x21))
        buffer.add(if (on) 0x20 else 0x00)
        return this
    }

    fun separator(char: Char = '-', width: Int = 32): EscPosBuilder {
        text(char.toString().repeat(width))
        newLine()
        return this
    }

    // -------------------------------------------------------------------------
    // Feed & cut
    // -------------------------------------------------------------------------

    /** Feeds [lines] lines via `ESC d n`. */
    fun feed(lines: Int = 3): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x64, lines).map { it.toByte() })
        return this
    }

    /**
     * Feeds three lines, then sends the `GS V 0` cut command.
     */
    fun feedAndCut(): EscPosBuilder {
        // The feed comes first so the cut falls below the last printed line.
        feed(3)
        buffer.addAll(listOf(0x1D, 0x56, 0x00).map { it.toByte() })
        return this
    }

    // -------------------------------------------------------------------------
    // Multi-column layout
    // -------------------------------------------------------------------------

    /**
     * A two-column row: left-aligned label, right-aligned value (padded to [width]).
     */
    fun twoColumnRow(left: String, right: String, width: Int = 32): EscPosBuilder {
        val left = if (rupeeFallback == RupeeFallback.RsAbbreviation) left.replace("₹", "Rs.") else left
        val right = if (rupeeFallback == RupeeFallback.RsAbbreviation) right.replace("₹", "Rs.") else right
        val gap = width - left.length - right.length
        val line = if (gap > 0) {
            left + " ".repeat(gap) + right
        } else {
            // This also runs when gap is 0, so at least one space always separates the columns.
            // The left text is truncated, and right is never truncated.
            left.take((width - right.length - 1).coerceAtLeast(0)) + " " + right
        }
        text(line)
        newLine()
        return this
    }

    /**
     * A three-column row — distributed by width ratio [0.5 / 0.15 / remainder].
     */
    fun threeColumnRow(col1: String, col2: String, col3: String, width: Int = 32): EscPosBuilder {
        // With a width of 32 this gives 16, 4 and 12. Column 1 is left-aligned and the others
        // right-aligned, and overlong text is cut to fit.
        val w1 = (width * 0.50).toInt()
        val w2 = (width * 0.15).toInt()
        val w3 = width - w1 - w2
        val (col1, col2, col3) = listOf(col1, col2, col3).map { if (rupeeFallback == RupeeFallback.RsAbbreviation) it.replace("₹", "Rs.") else it }
        val line = col1.take(w1).padEnd(w1) +
                   col2.take(w2).padStart(w2) +
                   col3.take(w3).padStart(w3)
        text(line)
        newLine()
        return this
    }

    // -------------------------------------------------------------------------
    // Code page selection
    // -------------------------------------------------------------------------

    /** Sets the active character code page via `ESC t n`. */
    fun setCodePage(codepage: CodePage): EscPosBuilder {
        buffer.addAll(listOf(0x1B, 0x74, codepage.escposIndex).map { it.toByte() })
        return this
    }

    // -------------------------------------------------------------------------
    // Cash drawer kick
    // -------------------------------------------------------------------------

    /**
     * Sends `ESC p` to open the cash drawer.
     *
     * @param pin    drawer pin selector.
     * @param onMs   pulse-on time in milliseconds.
     * @param offMs  pulse-off time in milliseconds.
     */
    fun drawerKick(pin: Int = 0, onMs: Int = 50, offMs: Int = 250): EscPosBuilder {
        // In ESC p, pin 0 drives connector pin 2 and pin 1 drives connector pin 5.
        buffer.addAll(listOf(0x1B, 0x70, pin).map { it.toByte() })
        // 50 ms becomes 25 and 250 ms becomes 125, and anything above 510 ms is clamped to 255.
        buffer.add((onMs / 2).coerceIn(0, 255).toByte())    // ESC p uses units of 2ms
        buffer.add((offMs / 2).coerceIn(0, 255).toByte())
        return this
    }

    // -------------------------------------------------------------------------
    // Real-time status query
    // -------------------------------------------------------------------------

    /**
     * Sends `DLE EOT n` — a real-time status request.
     */
    fun statusQuery(n: Int = 4): EscPosBuilder {
        // n = 4 asks for the roll paper sensor status.
        buffer.addAll(listOf(0x10, 0x04, n).map { it.toByte() })
        return this
    }

    // -------------------------------------------------------------------------
    // Barcode (GS k)
    // -------------------------------------------------------------------------

    /**
     * GS k barcode of the given [type], with the data terminated by NUL.
     */
    fun barcode(type: Int, data: String, height: Int = 80, width: Int = 2): EscPosBuilder {
        // GS w module width is clamped to 2–6 and GS h height to 1–255.
        buffer.addAll(listOf(0x1D, 0x77, width.coerceIn(2, 6)).map { it.toByte() })
        buffer.addAll(listOf(0x1D, 0x68, height.coerceIn(1, 255)).map { it.toByte() })
        buffer.addAll(listOf(0x1D, 0x48, 0x02).map { it.toByte() }) // HRI below
        // This NUL-terminated form suits GS k types 0–6. Types from 65 up take a length byte
        // instead, as in barcodeCode128.
        buffer.addAll(listOf(0x1D, 0x6B, type).map { it.toByte() })
        buffer.addAll(data.encodeToByteArray().toList())
        buffer.add(0x00) // NUL terminator
        return this
    }

    /** GS k Code 128 barcode (type 73), with the data length sent before the data. */
    fun barcodeCode128(data: String, height: Int = 80, width: Int = 2): EscPosBuilder {
        buffer.addAll(listOf(0x1D, 0x77, width.coerceIn(2, 6)).map { it.toByte() })
        buffer.addAll(listOf(0x1D, 0x68, height.coerceIn(1, 255)).map { it.toByte() })
        buffer.addAll(listOf(0x1D, 0x48, 0x02).map { it.toByte() })
        val bytes = data.encodeToByteArray()
        // 0x49 is type 73. The length is a single byte, so the data must stay within 255 bytes,
        // and it is sent unchanged, so it must already include a code-set selector such as {B.
        buffer.addAll(listOf(0x1D, 0x6B, 0x49, bytes.size).map { it.toByte() })
        buffer.addAll(bytes.toList())
        return this
    }

    // -------------------------------------------------------------------------
    // QR code (GS ( k)
    // -------------------------------------------------------------------------

    /**
     * GS ( k QR code.
     */
    fun qrCode(data: String, errorCorrection: Int = 49, moduleSize: Int = 6): EscPosBuilder {
        // Model select
        buffer.addAll(listOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00).map { it.toByte() })
        // Module size
        buffer.addAll(listOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, moduleSize).map { it.toByte() })
        // Error correction
        buffer.addAll(listOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, errorCorrection).map { it.toByte() })
        // Store data
        val dataBytes = data.encodeToByteArray()
        // The pL/pH length also counts the three bytes 0x31 0x50 0x30 that follow it, so 20 data
        // bytes give 23, sent as pL 23, pH 0.
        val len = dataBytes.size + 3
        buffer.addAll(listOf(
            0x1D, 0x28, 0x6B,
            len and 0xFF, (len shr 8) and 0xFF,
            0x31, 0x50, 0x30
        ).map { it.toByte() })
        buffer.addAll(dataBytes.toList())
        // Print
        buffer.addAll(listOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30).map { it.toByte() })
        return this
    }

    // -------------------------------------------------------------------------
    // Raster image (GS v 0)
    // -------------------------------------------------------------------------

    /**
     * Prints a monochrome raster image via `GS v 0`.
     *
     * @param widthBytes width in bytes (== ceil(widthPx / 8))
     * @param heightPx   height in pixels/rows
     * @param bitmap     1-bit packed pixel data (MSB first, row-major)
     */
    fun rasterImage(widthBytes: Int, heightPx: Int, bitmap: ByteArray): EscPosBuilder {
        // GS v 0 m xL xH yL yH [data]
        buffer.add(0x1D.toByte()); buffer.add(0x76.toByte()); buffer.add(0x30.toByte())
        buffer.add(0x00.toByte()) // normal density
        // Width and height are little-endian. A 384 px width is 48 bytes (xL 48, xH 0), and 300
        // rows give yL 44, yH 1.
        buffer.add((widthBytes and 0xFF).toByte())
        buffer.add(((widthBytes shr 8) and 0xFF).toByte())
        buffer.add((heightPx and 0xFF).toByte())
        buffer.add(((heightPx shr 8) and 0xFF).toByte())
        // The printer reads exactly widthBytes × heightPx data bytes after this header.
        buffer.addAll(bitmap.toList())
        return this
    }

    // -------------------------------------------------------------------------
    // Build
    // -------------------------------------------------------------------------

    fun build(): ByteArray = buffer.toByteArray()
}
