/*
 * Checks that GatewayCatalogService.refresh gives up on a gateway that accepts the connection but
 * never replies, leaving state with loading finished and an error set.
 */
package com.seldaro.ai.admin

import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class GatewayCatalogLoadTest {
    /**
     * A credential store stub where only the access_token key returns a value; writes and deletes
     * do nothing.
     */
    private class Signed : CredentialStorage {
        override fun get(key: String): String? = if (key == "access_token") "token" else null
        override fun set(key: String, value: String?) = Unit
        override fun delete(key: String) = Unit
    }

    @Test
    fun aGatewayThatNeverAnswersEndsTheLoadWithAnError() = runBlocking {
        // The socket takes the connection but never replies.
        ServerSocket(0).use { silent ->
            val service = GatewayCatalogService(Signed(), HttpClient(CIO), "http://127.0.0.1:${silent.localPort}")
            // refresh is awaited directly inside runBlocking, so the assertions are reached only
            // if it returns by itself against the silent socket.
            service.refresh()

            assertFalse(service.state.value.isLoading)
            assertNotNull(service.state.value.error)
        }
    }
}
