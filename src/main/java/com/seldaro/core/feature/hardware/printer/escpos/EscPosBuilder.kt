/*
 * Collects ESC/POS command bytes and text in one list through chained calls that each append and
 * return the same builder, and build copies the list into a ByteArray. Bytes reach the printer in
 * call order, so a mode such as bold or alignment applies to the text added after it until it is
 * switched off.
 */
package com.seldaro.core.feature.hardware.printer.escpos

@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING
)
class EscPosBuilder {
    /**
     * Never cleared; every call appends to it, so one instance holds one print job.
     */
    private val buffer = mutableListOf<Byte>()

    /** Initialize printer to defaults */
    fun initialize(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x40) // ESC @
        return this
    }

    // ─── Text ───────────────────────────────────────────

    fun text(content: String): EscPosBuilder {
        // Encodes as UTF-8 and sends no code page command, so a non-ASCII character becomes
        // several bytes.
        buffer.addAll(content.encodeToByteArray().toList())
        return this
    }

    fun newLine(): EscPosBuilder {
        buffer.add(0x0A) // LF
        return this
    }

    // ─── Formatting ─────────────────────────────────────

    fun bold(on: Boolean): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x45) // ESC E
        buffer.add(if (on) 0x01 else 0x00)
        return this
    }

    fun underline(on: Boolean): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x2D) // ESC -
        buffer.add(if (on) 0x01 else 0x00)
        return this
    }

    fun alignLeft(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x61) // ESC a
        buffer.add(0x00)
        return this
    }

    fun alignCenter(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x61)
        buffer.add(0x01)
        return this
    }

    fun alignRight(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x61)
        buffer.add(0x02)
        return this
    }

    fun doubleHeight(on: Boolean): EscPosBuilder {
        // ESC ! writes the whole print-mode byte, so this call and doubleWidth replace each other
        // instead of combining.
        buffer.add(0x1B); buffer.add(0x21) // ESC !
        buffer.add(if (on) 0x10 else 0x00)
        return this
    }

    fun doubleWidth(on: Boolean): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x21)
        buffer.add(if (on) 0x20 else 0x00)
        return this
    }

    // ─── Layout ─────────────────────────────────────────

    /** Separator line (default '-' repeated to width) */
    fun separator(c: Char = '-', width: Int = 32): EscPosBuilder {
        return text(c.toString().repeat(width)).newLine()
    }

    /** Feed n lines */
    fun feed(lines: Int = 3): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x64) // ESC d n
        // toByte keeps the low eight bits: 200 is sent as 200, but 256 wraps to 0.
        buffer.add(lines.toByte())
        return this
    }

    /** Feed 3 lines + full cut */
    fun feedAndCut(): EscPosBuilder {
        feed(3)
        buffer.add(0x1D); buffer.add(0x56) // GS V
        buffer.add(0x00) // Full cut
        return this
    }

    /**
     * Two-column row: left text + fill spaces + right text
     */
    fun twoColumnRow(left: String, right: String, width: Int = 32): EscPosBuilder {
        // At width 32, "Receipt #" (9 chars) and "A1001" (5 chars) leave 18 spaces, so the line
        // fills the width exactly.
        val spaces = width - left.length - right.length
        // When spaces is 0 or less, the else branch trims left to keep one space. A 30-char right
        // at width 32 keeps 1 char of left, and a right of 32 chars or more drops left entirely
        // and runs past width.
        val line = if (spaces > 0) {
            left + " ".repeat(spaces) + right
        } else {
            // Truncate left if too long
            left.take((width - right.length - 1).coerceAtLeast(0)) + " " + right
        }
        return text(line).newLine()
    }

    /**
     * Three-column row for item lines
     */
    fun threeColumnRow(col1: String, col2: String, col3: String, width: Int = 32): EscPosBuilder {
        // At width 32 the columns are 16, 4 and 12 characters; col3 takes the remainder, so the
        // three always add up to width.
        val col1Width = (width * 0.5).toInt()
        val col2Width = (width * 0.15).toInt()
        val col3Width = width - col1Width - col2Width

        // take and then pad make each column exactly its own width, with the first column
        // left-aligned and the other two right-aligned.
        val line = col1.take(col1Width).padEnd(col1Width) +
            col2.take(col2Width).padStart(col2Width) +
            col3.take(col3Width).padStart(col3Width)
        return text(line).newLine()
    }

    // ─── Output ─────────────────────────────────────────

    fun build(): ByteArray = buffer.toByteArray()
}
