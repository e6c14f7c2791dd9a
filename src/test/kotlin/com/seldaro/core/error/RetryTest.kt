/*
 * Verifies that retryTransient repeats a block only for transient failures and rethrows any other
 * failure untouched.
 */
package com.seldaro.core.error

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class RetryTest {

    @Test
    fun retriesTransientErrorsOnly() = runTest {
        var calls = 0
        // Attempts are numbered from 0. Attempts 0 and 1 throw a 503 and attempt 2 returns, so
        // three calls use the full limit of 3.
        val value = retryTransient(maxAttempts = 3) { attempt ->
            calls++
            if (attempt < 2) throw SeldaroApiException(code = "server.unready", httpStatus = 503)
            "ok"
        }
        assertEquals("ok", value)
        assertEquals(3, calls)

        val denied = SeldaroApiException(code = "auth.forbidden", httpStatus = 403)
        calls = 0
        try {
            retryTransient { calls++; throw denied }
            fail("expected rethrow")
        } catch (e: SeldaroApiException) {
            assertSame(denied, e)
        }
        assertEquals(1, calls)
    }
}
