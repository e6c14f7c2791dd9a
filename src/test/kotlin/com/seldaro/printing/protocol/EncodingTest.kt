/*
 * Compares the exact output of the ESC/POS document and builder and the ZPL builder, and the URL
 * the IPP client sends.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.protocol.escpos.EscPosBuilder
import com.seldaro.printing.protocol.ipp.IppClient
import com.seldaro.printing.protocol.zpl.ZplBuilder
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EncodingTest {

    @Test
    fun escPosInitialisesThenWritesCommandsRupeeFallbackAndRasterHeader() {
        val bytes = EscPosDocument {
            bold(true)
            text("₹5")
            rasterImage(widthBytes = 48, heightPx = 300, bitmap = byteArrayOf(0x0F))
        }.encode(EncodeOptions(PaperSize.Thermal80))

        // Bold is ESC E 1 and ₹ becomes Rs. In the raster header, width 48 is 48,0 and height 300
        // is 44,1 (1×256+44), both low byte first.
        assertArrayEquals(
            byteArrayOf(0x1B, 0x40, 0x1B, 0x45, 0x01) + "Rs.5".encodeToByteArray() +
                byteArrayOf(0x1D, 0x76, 0x30, 0x00, 48, 0, 44, 1, 0x0F),
            bytes,
        )
    }

    @Test
    fun zplHexEscapesControlCharactersAndWritesGraphicFieldAsHex() {
        val zpl = ZplBuilder().start()
            .fieldOrigin(10, 20).fieldData("a^b_c")
            .fieldData("plain")
            .graphicField(widthBytes = 1, heightPx = 2, bitmap = byteArrayOf(-1, 0x0F))
            .end().buildString()

        // ^ and _ inside field data become _5E and _5F with ^FH in front, while plain data gets no
        // ^FH. The graphic field holds 2 bytes, 1 per row, and byte -1 is written as FF.
        assertEquals("^XA^CI28^FO10,20^FH^FDa_5Eb_5Fc^FS^FDplain^FS^GFA,2,2,1,FF0F^FS^XZ", zpl)
    }

    @Test
    fun zplFontAndQrCodeCarryTheRequestedHeightAndErrorCorrection() {
        val zpl = ZplBuilder().font(40).fieldData("TO:").qrCode("R1", magnification = 8, errorCorrection = 'H').buildString()

        assertEquals("^A0N,40,0^FDTO:^FS^BQN,2,8,H,7^FDHA,R1^FS", zpl)
    }

    @Test
    fun escPosTwoColumnRowFitsTheWidthWithRupeeAmountsAndLongValues() {
        // At width 16, "Total" (5) and "Rs.10.00" (8) leave 3 spaces of padding.
        assertEquals("Total   Rs.10.00\n", EscPosBuilder().twoColumnRow("Total", "₹10.00", 16).build().decodeToString())
        // A value too long for the row, 1+18=19 here, drops the label and keeps one leading space.
        assertEquals(" Alexandra Longname\n", EscPosBuilder().twoColumnRow("Customer", "Alexandra Longname", 16).build().decodeToString())
    }

    @Test
    fun ippAddressWithoutPortIsSentToPort631() = runBlocking {
        val client = HttpClient(CIO)
        var url = ""
        // The interceptor records the URL and throws, so no request leaves the process;
        // runCatching swallows the error.
        client.plugin(HttpSend).intercept { request -> url = request.url.buildString(); error("not sent") }
        runCatching { IppClient(client).getPrinterAttributes("ipp://printer.local/ipp/print") }
        client.close()
        assertEquals("http://printer.local:631/ipp/print", url)
    }
}
