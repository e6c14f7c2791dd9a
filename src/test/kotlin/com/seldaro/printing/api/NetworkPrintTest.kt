package com.seldaro.printing.api

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.protocol.EscPosDocument
import com.seldaro.printing.queue.InMemoryPrintJobStore
import com.seldaro.printing.queue.PrintQueue
import com.seldaro.storage.store.UserDefaults
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkPrintTest {

    @Test
    fun printsEscPosToRawPortPrinterAndConfirmsOnStatusReply() = runBlocking {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
            // The printer takes bytes until the DLE EOT 4 status query, then answers one status byte.
            val received = CompletableFuture<ByteArray>()
            thread(isDaemon = true) {
                printer.accept().use { socket ->
                    val got = ByteArrayOutputStream()
                    val buf = ByteArray(256)
                    while (!got.toByteArray().endsWith(STATUS_QUERY)) {
                        val n = socket.getInputStream().read(buf)
                        if (n < 0) break
                        got.write(buf, 0, n)
                    }
                    socket.getOutputStream().apply { write(0x12); flush() }
                    received.complete(got.toByteArray())
                    Thread.sleep(200)
                }
            }

            UserDefaults.setSettingsForTesting(PropertiesSettings(Properties()))
            AppContextHolder.appId = "app"
            AppContextHolder.businessId = "biz"
            val api = RealPrintingApi(PrintQueue(InMemoryPrintJobStore()), PrinterRegistry(), UserDefaults())
            val device = DeviceId.tcp("127.0.0.1", printer.localPort)

            api.connect(device).getOrThrow()
            val handle = api.submit(
                EscPosDocument { text("Total ₹10"); newLine() },
                PrintOptions(originatorId = "till-1", sequence = 1, deviceId = device),
            ).getOrThrow()

            assertArrayEquals(
                byteArrayOf(0x1B, 0x40) + "Total Rs.10\n".encodeToByteArray() + STATUS_QUERY,
                received.get(10, TimeUnit.SECONDS),
            )
            assertEquals(PrintJobState.Confirmed, withTimeout(10_000) { handle.await(api) }.state)
            api.disconnect(device)
        }
    }

    private fun ByteArray.endsWith(tail: ByteArray) =
        size >= tail.size && copyOfRange(size - tail.size, size).contentEquals(tail)

    private companion object {
        val STATUS_QUERY = byteArrayOf(0x10, 0x04, 0x04)
    }
}
