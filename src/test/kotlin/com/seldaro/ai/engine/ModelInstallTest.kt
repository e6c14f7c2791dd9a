/*
 * Checks that installing a local model streams its states from Checking to Ready, moves past a
 * mirror that answers 404 to one that serves the file, and keeps the result only when its SHA-256
 * matches the pin. Requests made through the test client are answered by serve: every path returns
 * the same weights, except /missing.gguf, which returns 404. Each install flow is collected to a
 * list, so a test only asserts once that install has ended. A wrong pin or no pin must end in an
 * Error state, and then nothing may be listed as installed.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.TestHttp
import com.sun.net.httpserver.HttpExchange
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelInstallTest {
    /**
     * Four format magic bytes followed by 4096 bytes whose values wrap through the byte range,
     * 4100 bytes in all.
     */
    private val weights = "GGUF".toByteArray() + ByteArray(4096) { it.toByte() }
    /**
     * Lowercase hex of the SHA-256 of weights, 64 characters, used as the correct pin.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(weights).joinToString("") { "%02x".format(it) }

    private fun serve(ex: HttpExchange) {
        if (ex.requestURI.path == "/missing.gguf") {
            // A length of -1 tells the server to send no response body, so the client sees a bare
            // 404.
            ex.sendResponseHeaders(404, -1)
            return
        }
        // The declared length equals the body size, so the response is complete and not chunked.
        ex.sendResponseHeaders(200, weights.size.toLong())
        ex.responseBody.use { it.write(weights) }
    }

    /**
     * The URLs are kept in the given order, sizeBytes always matches weights, and a null sha256
     * builds an unpinned request.
     */
    private fun request(id: String, sha256: String?, vararg urls: String) = ModelInstallRequest(
        modelId = id, displayName = id, task = ModelTask.CHAT, urls = urls.toList(),
        sizeBytes = weights.size.toLong(), sha256 = sha256, format = WeightFormat.GGUF,
        license = ModelLicense.APACHE_2, licenseSource = LicenseProvenance.CURATED_OVERRIDE, sourceId = "test",
    )

    @Test
    fun `downloads from the first working mirror, verifies the checksum and lists the install`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("models").toFile()
        TestHttp(::serve).use { http ->
            val manager = AndroidLocalModelManager(http.client, dir.path) { "" }
            // The first URL returns 404, so Ready can only come last if the manager falls through
            // to the second URL.
            val states = manager.install(
                request("tiny", sha, "https://example.org/missing.gguf", "https://example.org/tiny.gguf"),
            ).toList()
            assertEquals(ModelDownloadState.Checking, states.first())
            assertTrue(states.any { it is ModelDownloadState.Downloading })
            assertEquals(ModelDownloadState.Ready, states.last())
            val installed = manager.installedModels().single()
            assertEquals("tiny", installed.id)
            assertEquals(sha, installed.sha256)
            // The weights are stored under the fixed file name model.gguf, whatever the URL was
            // called.
            assertTrue(installed.modelFile()!!.endsWith("model.gguf"))
        }
        dir.deleteRecursively()
    }

    @Test
    fun `refuses a wrong checksum and a missing pin`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("models").toFile()
        TestHttp(::serve).use { http ->
            val manager = AndroidLocalModelManager(http.client, dir.path) { "" }
            // A pin of 64 zeros is well formed but cannot match these bytes, so the download must
            // end in Integrity.
            val bad = manager.install(request("bad", "0".repeat(64), "https://example.org/tiny.gguf")).toList().last()
            assertEquals(DownloadFailure.Integrity, (bad as ModelDownloadState.Error).cause)
            // With no pin the request ends in Unsupported instead of being installed unchecked.
            val unpinned = manager.install(request("unpinned", null, "https://example.org/tiny.gguf")).toList().last()
            assertEquals(DownloadFailure.Unsupported, (unpinned as ModelDownloadState.Error).cause)
            // Neither failed request may leave an entry behind.
            assertTrue(manager.installedModels().isEmpty())
        }
        dir.deleteRecursively()
    }
}
