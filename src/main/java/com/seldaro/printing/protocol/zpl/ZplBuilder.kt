package com.seldaro.printing.protocol.zpl

/**
 * Fluent ZPL II command builder for thermal label printers.
 *
 * Usage:
 * ```kotlin
 * val zpl = ZplBuilder()
 *     .start()
 *     .fieldOrigin(50, 50)
 *     .font(30, 30)
 *     .fieldData("Hello World")
 *     .end()
 *     .build()  // returns ByteArray
 * ```
 *
 * Or call [buildString] to get the raw ZPL string.
 */
class ZplBuilder {

    private val sb = StringBuilder()

    /** Begin label (^XA) and select UTF-8 encoding (^CI28) */
    fun start(): ZplBuilder {
        sb.append("^XA^CI28")
        return this
    }

    /** End label (^XZ) */
    fun end(): ZplBuilder {
        sb.append("^XZ")
        return this
    }

    /** Set the field origin (^FO<x>,<y>) */
    fun fieldOrigin(x: Int, y: Int): ZplBuilder {
        sb.append("^FO$x,$y")
        return this
    }

    /** Set the field data (^FD<data>^FS) */
    fun fieldData(data: String): ZplBuilder {
        // ^ and ~ would otherwise start a new command, so the field switches to ^FH hex mode
        // whenever one of these characters appears.
        if (data.any { it == '^' || it == '~' || it == '_' }) {
            sb.append("^FH").append("^FD").append(hexEscapeFieldData(data)).append("^FS")
        } else {
            sb.append("^FD").append(data).append("^FS")
        }
        return this
    }

    /** Encodes ^, ~ and _ as _XX hex sequences for use after ^FH */
    private fun hexEscapeFieldData(data: String): String {
        val out = StringBuilder(data.length)
        for (c in data) {
            if (c == '^' || c == '~' || c == '_') {
                // The underscore is escaped too, because ^FH uses it as the escape marker. For
                // example, "a^b" becomes "a_5Eb" and "_" becomes "_5F".
                out.append('_').append(c.code.toString(16).uppercase().padStart(2, '0'))
            } else {
                out.append(c)
            }
        }
        return out.toString()
    }

    /** Scalable font (^A0) - height and width in dots */
    fun font(height: Int, width: Int = 0): ZplBuilder {
        sb.append("^A0N,$height,$width")
        return this
    }

    /** Graphic box (^GB<width>,<height>,<thickness>,<color>,<rounding>^FS) */
    fun graphicBox(width: Int, height: Int, thickness: Int = 1, color: Char = 'B', rounding: Int = 0): ZplBuilder {
        sb.append("^GB$width,$height,$thickness,$color,$rounding^FS")
        return this
    }

    /** Code 128 barcode (^BC<orientation>,<height>,<printInterpretationLine>^FD<data>^FS) */
    fun barcodeCode128(data: String, height: Int = 60, interpretLine: Boolean = true): ZplBuilder {
        val line = if (interpretLine) 'Y' else 'N'
        sb.append("^BCN,$height,${line},N,N")
        // Position the field with fieldOrigin before this call. The data goes through fieldData,
        // so it gets the same escaping.
        fieldData(data)
        return this
    }

    /** EAN-13 barcode (^BE<orientation>,<height>,<printInterpretationLine>^FD<data>^FS) */
    fun barcodeEan13(data: String, height: Int = 60, interpretLine: Boolean = true): ZplBuilder {
        val line = if (interpretLine) 'Y' else 'N'
        sb.append("^BEN,$height,$line,N")
        fieldData(data)
        return this
    }

    /** QR Code (^BQ<orientation>,<model>,<magnificationFactor>,<errorCorrectionLevel>^FD<data>^FS) */
    fun qrCode(data: String, magnification: Int = 5, errorCorrection: Char = 'M'): ZplBuilder {
        sb.append("^BQN,2,$magnification,$errorCorrection,7")
        // The prefix is passed through fieldData with the data, so escaping covers the whole
        // payload.
        fieldData("${errorCorrection}A,$data") // Error correction level, then automatic input mode
        return this
    }

    /** Graphic field from monochrome bitmap (^GFA) */
    fun graphicField(
        widthBytes: Int,
        heightPx: Int,
        bitmap: ByteArray
    ): ZplBuilder {
        // total is the image size in bytes, and bitmap should hold exactly widthBytes * heightPx
        // bytes. For example, 3 * 2 gives 6 bytes, written as 12 hex digits.
        val total = widthBytes * heightPx
        sb.append("^GFA,$total,$total,$widthBytes,")
        // toUByte stops bytes above 0x7F from printing as negative numbers, so -1 becomes "FF"
        // rather than "-1".
        val hex = bitmap.joinToString("") { b ->
            b.toUByte().toString(16).padStart(2, '0').uppercase()
        }
        sb.append(hex).append("^FS")
        return this
    }

    /** Print quantity (^PQ) */
    fun printQuantity(n: Int): ZplBuilder {
        sb.append("^PQ$n")
        return this
    }

    /** Label home (^LH<x>,<y>) */
    fun labelHome(x: Int, y: Int): ZplBuilder {
        sb.append("^LH$x,$y")
        return this
    }

    /** Print width (^PW<width>) */
    fun printWidth(dots: Int): ZplBuilder {
        sb.append("^PW$dots")
        return this
    }

    /** Label length (^LL<length>) */
    fun labelLength(dots: Int): ZplBuilder {
        sb.append("^LL$dots")
        return this
    }

    /** Append raw ZPL text */
    fun raw(zpl: String): ZplBuilder {
        sb.append(zpl)
        return this
    }

    /** Build as ByteArray (UTF-8) */
    fun build(): ByteArray = buildString().encodeToByteArray()

    /** Build as String */
    fun buildString(): String = sb.toString()
}
