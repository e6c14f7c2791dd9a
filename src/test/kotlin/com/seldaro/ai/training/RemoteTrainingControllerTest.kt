/*
 * Runs RemoteTrainingController against a local TestHttp server. The server checks the bearer
 * token, records each request body by path in bodies, and answers according to path and method.
 * One test walks a job through start, list, event stream, cancel, resume and a missing-job lookup,
 * checking both the parsed results and the JSON each call sent. The other checks that a spec which
 * is not JSON is rejected before any request goes out.
 */
package com.seldaro.ai.training

import com.seldaro.ai.ai.TestHttp
import com.seldaro.ai.ai.reply
import com.seldaro.ai.ai.requestText
import com.seldaro.ai.training.remote.RemoteCredentialBootstrap
import com.seldaro.ai.training.remote.RemoteTrainingController
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteTrainingControllerTest {
    /**
     * One job summary in the server's JSON form, in state running, used as the list response.
     */
    private val summary = """{"id":"j1","kind":"train","name":"n","state":"running","host":"h","created_at":1}"""
    /**
     * Request bodies keyed by URI path. A later request to the same path overwrites the earlier
     * body.
     */
    private val bodies = mutableMapOf<String, String>()

    /**
     * Every request must carry the token that the credential bootstrap's supplier returns, tok.
     */
    private fun server() = TestHttp { ex ->
        assertEquals("Bearer tok", ex.requestHeaders.getFirst("Authorization"))
        val path = ex.requestURI.path
        // The body is recorded before routing, so even a request answered with 404 leaves an
        // entry.
        bodies[path] = ex.requestText()
        when {
            // Start is the only POST to the collection, and it must carry the client and
            // idempotency-key headers that were passed to start.
            path == "/v1/train/jobs" && ex.requestMethod == "POST" -> {
                assertEquals("cli", ex.requestHeaders.getFirst(RemoteTrainingController.HEADER_CLIENT))
                assertEquals("k1", ex.requestHeaders.getFirst(RemoteTrainingController.HEADER_IDEMPOTENCY_KEY))
                ex.reply(200, """{"job_id":"j1","state":"queued"}""")
            }
            path == "/v1/train/jobs" -> ex.reply(200, """{"jobs":[$summary]}""")
            path.endsWith("/cancel") -> ex.reply(200, """{"state":"stopping"}""")
            path.endsWith("/resume") -> ex.reply(200, """{"job_id":"j1","state":"queued"}""")
            // A request with a wait= query gets a settled JSON page with no events. Any other
            // request gets the server-sent event stream below.
            path == "/v1/train/jobs/j1/events" && ex.requestURI.query.contains("wait=") ->
                ex.reply(200, """{"events":[],"next_after":2,"state":"succeeded","settled":true}""")
            // Sends two events with ids 1 and 2, then a settled event with empty data.
            path == "/v1/train/jobs/j1/events" -> ex.reply(
                200,
                "id: 1\ndata: {\"type\":\"step\",\"step\":5,\"loss\":1.5}\n\n" +
                    "id: 2\ndata: {\"type\":\"end\",\"state\":\"succeeded\"}\n\n" +
                    "event: settled\ndata: {}\n\n",
                "text/event-stream",
            )
            else -> ex.reply(404, """{"error":{"code":"job_not_found","message":"no such job"}}""")
        }
    }

    /**
     * The controller and its credential bootstrap share one base URL and the test client. The
     * token supplier always returns tok, and the second callback does nothing.
     */
    private fun controller(http: TestHttp) = RemoteTrainingController(
        "https://trainer.example",
        RemoteCredentialBootstrap("https://trainer.example", "test", { "tok" }, { _, _ -> }, http.client),
        http.client,
    )

    @Test
    fun `starts, lists, follows, cancels and resumes a job`() = runBlocking {
        server().use { http ->
            val trainer = controller(http)
            // Start wraps the given spec under a spec key in the request body.
            val started = trainer.start("""{"name":"n"}""", idempotencyKey = "k1", submittedBy = "cli")
            assertEquals(StartResult("j1", JobState.QUEUED), started)
            assertEquals("""{"spec":{"name":"n"}}""", bodies["/v1/train/jobs"])

            // list both returns the jobs and publishes them to the jobs state flow.
            assertEquals(JobState.RUNNING, trainer.list().single().state)
            assertEquals("j1", trainer.jobs.value.single().id)

            // toList returns, so the event flow ends once the stream is done, and the step number
            // is parsed as a Long.
            val events = trainer.events("j1").toList()
            assertEquals(5L, (events[0] as TrainerEvent.Step).step)
            assertEquals(JobState.SUCCEEDED, (events[1] as TrainerEvent.End).state)

            // The stop mode is sent in lowercase under mode, and the state in the reply becomes
            // the result.
            assertEquals(JobState.STOPPING, trainer.cancel("j1", StopMode.NOW))
            assertEquals("""{"mode":"now"}""", bodies["/v1/train/jobs/j1/cancel"])

            trainer.resume("j1", ResumeOverrides(perDeviceBatchSize = 2))
            // Override fields are sent in snake_case under an overrides key.
            assertEquals("""{"overrides":{"per_device_batch_size":2}}""", bodies["/v1/train/jobs/j1/resume"])

            // The server's 404 for an unknown job yields null instead of an exception.
            assertNull(trainer.get("nope"))
        }
    }

    @Test
    fun `a malformed spec is refused before any request`() = runBlocking {
        server().use { http ->
            val error = runCatching { controller(http).start("{not json") }.exceptionOrNull() as TrainingException
            // The failure has code spec_invalid, and every issue it lists is json_invalid.
            assertEquals("spec_invalid", error.code)
            assertTrue(error.issues.all { it.code == "json_invalid" })
            // No request reached the server, so bodies stays empty.
            assertTrue(bodies.isEmpty())
        }
    }
}
