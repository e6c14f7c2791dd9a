/*
 * Runs the whole app under Robolectric and prints two receipts to a loopback ServerSocket that
 * acts as a raw-port printer. Settings, the Android context, the backend stub, SDK start with
 * printingModule, sign-in and composition all happen before PrintingApi is taken from Koin. The
 * test then checks each job's state and the exact bytes the printer kept.
 */
package com.seldaro.printing.api

import androidx.compose.ui.test.junit4.createComposeRule
import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.platform.AndroidAppContext
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.printing.di.printingModule
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.protocol.EscPosDocument
import com.seldaro.storage.store.UserDefaults
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer

/** The app's signed-in business prints receipts through the printing module handed in at start, to a raw-port printer. */
@RunWith(RobolectricTestRunner::class)
class NetworkPrintTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun theChosenBusinessPrintsEscPosToARawPortPrinterWhichConfirmsEachJob() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
        // The printer keeps what it is sent and answers each DLE EOT 4 status query with one status byte.
        val received = ByteArrayOutputStream()
        // The thread is a daemon so an open connection cannot keep the JVM alive. It accepts only
        // one connection, so both jobs must arrive on it for the final comparison to pass.
        thread(isDaemon = true) {
            printer.accept().use { socket ->
                val buf = ByteArray(256)
                while (true) {
                    // A negative count means the stream ended, which ends the loop and closes the
                    // socket.
                    val n = socket.getInputStream().read(buf)
                    if (n < 0) break
                    // Locked because the test thread reads the same buffer at the end; the
                    // snapshot holds every byte received so far, not only this read.
                    val all = synchronized(received) { received.write(buf, 0, n); received.toByteArray() }
                    // Checking the tail of the whole stream means a query split across two reads
                    // is still answered once its last byte arrives.
                    if (all.endsWith(STATUS_QUERY)) socket.getOutputStream().apply { write(0x12); flush() }
                }
            }
        }
        // The print queue keeps its jobs in the user's settings: in memory here, not in what an earlier run left in ~/.java.
        UserDefaults.setSettingsForTesting(PropertiesSettings(Properties()))
        AndroidAppContext.set(RuntimeEnvironment.getApplication())
        val server = "http://127.0.0.1:${BackendServer.start(port = 0)}"
        initSeldaroSdk(AppStartupConfig(platformType = PlatformType.Android, environment = Environment.prod, serverUrl = server), listOf(printingModule))
        startShellGraph()
        signedInUserWithWorkspace("eve@example.com")
        rule.setApp()
        // Printing starts only after the app has chosen a business, waiting at most 10 seconds.
        rule.waitUntil(10_000) { AppContextHolder.businessId.isNotBlank() }

        val api: PrintingApi = KoinPlatform.getKoin().get()
        val device = DeviceId.tcp("127.0.0.1", printer.localPort)
        runBlocking {
            api.connect(device).getOrThrow()
            for (n in 1L..2L) {
                val handle = api.submit(EscPosDocument { text("Order $n ₹10"); newLine() }, PrintOptions("till-1", n, deviceId = device)).getOrThrow()
                // Each job must reach Confirmed before the next is submitted; the timeout fails
                // the test instead of hanging if no confirmation comes.
                assertEquals(PrintJobState.Confirmed, withTimeout(10_000) { handle.await(api) }.state)
            }
            api.disconnect(device)
        }
        // Expected bytes per job: ESC @, the text with ₹ written as Rs., a newline, then the
        // status query. For example, job(1) is 1B 40, "Order 1 Rs.10\n", 10 04 04.
        val job = { n: Int -> byteArrayOf(0x1B, 0x40) + "Order $n Rs.10\n".encodeToByteArray() + STATUS_QUERY }
        // Comparing lists gives readable failures, and a match proves both jobs arrived in order
        // with nothing between them.
        assertEquals((job(1) + job(2)).toList(), synchronized(received) { received.toByteArray().toList() })
    }

    private fun ByteArray.endsWith(tail: ByteArray) =
        size >= tail.size && copyOfRange(size - tail.size, size).contentEquals(tail)

    private companion object {
        val STATUS_QUERY = byteArrayOf(0x10, 0x04, 0x04)
    }
}
