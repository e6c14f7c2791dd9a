/*
 * Implements TrainingController against a trainer server over HTTP: each operation maps to
 * requests under /v1/train or /v1/local-models, sent through RemoteHttp and decoded with
 * trainingJson. Plain requests go through getText or postText into call, which turns a non-success
 * status into an exception and, where allowed, a 404 into null. decode turns an unreadable answer
 * into remote_protocol_error. Live observation layers three parts: events reads the server-sent
 * stream and resumes from the last id, stillSettled confirms completion on a fresh eventsPage, and
 * observe seeds a snapshot from get, metrics and logs before feeding events into ObserveCollector.
 */
package com.seldaro.ai.training.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.decodeTrainerEvent
import kotlin.jvm.internal.Ref
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.JsonScanner
import com.seldaro.ai.util.sha256Hex
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Parses [text], returning null instead of throwing when it is not valid JSON. */
private fun Json.parseToJsonElementOrNull(text: String): JsonElement? =
    runCatching { parseToJsonElement(text) }.getOrNull()

/**
 * Client for a remote trainer server's job API.
 *
 * @param endpoint the server's base URL.
 * @param credentials the pairing bootstrap.
 * @param http the HTTP client used for every request.
 */
public class RemoteTrainingController(
  endpoint: String,
  public val credentials: RemoteCredentialBootstrap,
  http: HttpClient,
  private val options: RemoteTrainingOptions = RemoteTrainingOptions(),
) : TrainingController {
  private val remote = RemoteHttp(endpoint, credentials, http)
  // The endpoint is read from remote.base rather than kept from the constructor argument.
  public val endpoint: String get() = remote.base

  // The mode never changes, because the backing flow is created inline and no reference to it is
  // kept.
  override val mode: StateFlow<ControllerMode> = MutableStateFlow(ControllerMode.REMOTE).asStateFlow()

  // Written only by list, and only for an unfiltered page.
  private val jobsState = MutableStateFlow<List<TrainingJobSummary>>(emptyList())
  override val jobs: StateFlow<List<TrainingJobSummary>> = jobsState.asStateFlow()

  // ── Capability & planning ─────────────────────────────────────────────────────────────

  override suspend fun capabilities(refresh: Boolean): CapabilityReport =
    decode(CapabilityReport.serializer(), getText("/v1/train/capabilities", mapOf("refresh" to if (refresh) "1" else "0")))

  // The schema is returned as raw text without decoding.
  override suspend fun schemaJson(): String = getText("/v1/train/schema")

  // The example is asked for by name on the schema path. A 404 answers null for a name the server
  // does not know.
  override suspend fun exampleJson(name: String): String? =
    call(method = HttpMethod.Get, path = "/v1/train/schema", query = mapOf("example" to name), allow404 = true)

  override suspend fun validate(specJson: String, plan: Boolean): ValidationReport {
    // Malformed JSON is refused locally, without a round trip.
    localSyntaxRefusal(specJson)?.let { return it }
    // The spec is spliced in as raw text after passing the local syntax scan, and trim keeps
    // surrounding whitespace out of the envelope. plan prints as true or false.
    val body = """{"spec":${specJson.trim()},"plan":$plan}"""
    // Validation uses its own timeout instead of the default request timeout.
    val text = postText("/v1/train/validate", body, timeoutMillis = options.validateTimeoutMillis)
    return decode(ValidationReport.serializer(), text)
  }

  override suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport {
    // The request is encoded with trainingJson, the same configuration used to decode answers.
    val body = trainingJson.encodeToString(InspectDatasetRequest.serializer(), request)
    val text = postText("/v1/train/datasets/inspect", body, timeoutMillis = options.inspectTimeoutMillis)
    return decode(DatasetReport.serializer(), text)
  }

  // ── Job lifecycle ─────────────────────────────────────────────────────────────────────

  override suspend fun start(specJson: String, idempotencyKey: String?, submittedBy: String): StartResult {
    // Unlike validate, which returns the refusal as its report, start throws spec_invalid carrying
    // the same issues.
    localSyntaxRefusal(specJson)?.let { refusal ->
      throw TrainingException("spec_invalid", "the spec is not valid JSON", issues = refusal.issues)
    }
    // The spec text is spliced into the envelope as is.
    val body = """{"spec":${specJson.trim()}}"""
    // X-Seldaro-Client always carries submittedBy, while Idempotency-Key is sent only when a key
    // is given.
    val headers = buildMap {
      put(HEADER_CLIENT, submittedBy)
      idempotencyKey?.let { put(HEADER_IDEMPOTENCY_KEY, it) }
    }
    val text = postText("/v1/train/jobs", body, headers = headers)
    return decode(StartResult.serializer(), text)
  }

  override suspend fun get(jobId: String): TrainingJobDetail? {
    // A 404 reads as no such job and answers null. Any other refusal throws.
    val text = call(method = HttpMethod.Get, path = jobPath(jobId), allow404 = true, notFoundCode = "job_not_found")
    return text?.let { decode(TrainingJobDetail.serializer(), it) }
  }

  override suspend fun list(filter: JobFilter): List<TrainingJobSummary> {
    // Query entries with null values are dropped by call, so state, kind and before reach the
    // server only when set. The limit is always sent.
    val text = getText(
      "/v1/train/jobs",
      mapOf(
        "state" to filter.state?.wire,
        "kind" to filter.kind?.wire,
        "limit" to filter.effectiveLimit.toString(),
        "before" to filter.beforeCreatedAt?.toString(),
      ),
    )
    val jobs = decode(JobsBody.serializer(), text).jobs
    // Only an unfiltered page replaces the published jobs list.
    if (filter.state == null && filter.kind == null && filter.beforeCreatedAt == null) {
      jobsState.value = jobs
    }
    return jobs
  }

  // ── Live observation ──────────────────────────────────────────────────────────────────

  override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> = channelFlow {
    var cursor = afterSeq
    // This persists across connections, and the last retry: line seen wins.
    var serverRetry: Long? = null
    // Counts failed attempts and drives the backoff in reconnectDelay. It resets only when an
    // event is delivered, so a connection that closes without events keeps the count.
    var failures = 0
    while (true) {
      val outcome = try {
        remote.exchange(
          // The stream stays open for as long as the job runs.
          timeoutMillis = Long.MAX_VALUE,
          configure = {
            method = HttpMethod.Get
            url(remote.url("${jobPath(jobId)}/events"))
            parameter("after", cursor.toString())
            accept(ContentType.Text.EventStream)
            header(HEADER_LAST_EVENT_ID, cursor.toString())
          },
        ) { response ->
          if (!response.status.isSuccess()) {
            // A refusal with a body is an answer (a gone job 404s here), not a drop to retry.
            throw RemoteErrors.fromBody(response.status, response.bodyAsText(), remote.base)
          }
          // The body is read line by line as it arrives.
          val channel = response.bodyAsChannel()
          // Server-sent events: a blank line ends a frame, `:` lines are keep-alives.
          var eventName: String? = null
          val data = StringBuilder()
          // A body that runs out without a settled frame counts as CLOSED.
          var ended = StreamOutcome.CLOSED
          while (true) {
            // Null means the body has ended.
            val line = channel.readUTF8Line() ?: break
            when {
              line.isEmpty() -> {
                // A frame named settled ends the read at its blank line, and its data is never
                // sent as an event.
                if (eventName == "settled") {
                  ended = StreamOutcome.SETTLED
                  break
                }
                // A frame with no data, such as an id-only frame, sends nothing but has still
                // moved the cursor.
                if (data.isNotEmpty()) {
                  send(decodeTrainerEvent(data.toString()))
                  failures = 0
                }
                // Frame state is reset so the next frame starts empty.
                eventName = null
                data.clear()
              }
              line.startsWith(":") -> Unit
              // The cursor moves as soon as the id line is read. A non-numeric id is ignored and
              // the cursor keeps its value.
              line.startsWith("id:") -> line.substringAfter(':').trim().toLongOrNull()?.let { cursor = it }
              // A non-numeric retry: value clears serverRetry, so later delays fall back to the
              // configured or default value.
              line.startsWith("retry:") -> serverRetry = line.substringAfter(':').trim().toLongOrNull()
              line.startsWith("event:") -> eventName = line.substringAfter(':').trim()
              // Several data lines join with newlines, and each loses all leading whitespace:
              // "data: x" then "data: y" give "x\ny". Lines matching no branch are ignored.
              line.startsWith("data:") -> {
                if (data.isNotEmpty()) data.append('\n')
                data.append(line.substringAfter(':').trimStart())
              }
            }
          }
          // The outcome of this connection becomes the value of exchange.
          ended
        }
      } catch (error: CancellationException) {
        // Cancellation is rethrown before the general catch, so a cancelled collector is never
        // treated as a dropped connection.
        throw error
      } catch (error: TrainingException) {
        // A 404 means the job is gone and ends the flow with the error. Other refusals are
        // retried.
        if (error.status == 404) throw error
        StreamOutcome.FAILED
      } catch (error: Exception) {
        // Network drops and any other exception count as one more failure.
        StreamOutcome.FAILED
      }
      when (outcome) {
        // Whether the job is done is confirmed on a fresh page, not over the stream that just ended.
        StreamOutcome.SETTLED, StreamOutcome.CLOSED -> if (stillSettled(jobId, cursor)) return@channelFlow
        StreamOutcome.FAILED -> failures++
      }
      // The delay follows every attempt that does not end the flow, a clean close included; with
      // no configured or server value it is 3000 ms.
      delay(reconnectDelay(serverRetry, failures))
    }
  }

  override suspend fun eventsPage(jobId: String, afterSeq: Long, waitMillis: Long, max: Int): EventsPage {
    // Milliseconds round up to whole seconds: 1500 gives 2, while 0 or a negative value gives 0.
    // The result is capped at MAX_WAIT_SECONDS.
    val waitSeconds = ((waitMillis.coerceAtLeast(0L) + 999L) / 1000L).coerceAtMost(MAX_WAIT_SECONDS)
    val text = getText(
      path = "${jobPath(jobId)}/events",
      query = mapOf(
        "after" to afterSeq.toString(),
        "wait" to waitSeconds.toString(),
        "max" to max.coerceIn(1, MAX_PAGE).toString(),
      ),
      // The server may hold the page for `waitSeconds`; the client read timeout must outlive it.
      timeoutMillis = 1000L * waitSeconds + options.requestTimeoutMillis,
    )
    // The page size sent is clamped to between 1 and MAX_PAGE.
    return decode(EventsPage.serializer(), text)
  }

  // A missing job throws job_not_found with status 404 before anything is published.
  override fun observe(jobId: String): Flow<JobSnapshot> = channelFlow {
    val start = get(jobId)
      ?: throw TrainingException("job_not_found", "no job $jobId on $endpoint", status = HttpStatusCode.NotFound.value)
    // The Ref lets ObserveCollector replace the immutable summary while publish reads the current
    // value.
    val summary = Ref.ObjectRef<TrainingJobSummary>().apply { element = start.summary }
    // An afterStep of -1 asks for points from the start, up to 500 of them.
    val metrics = metrics(jobId, afterStep = -1, maxPoints = 500).points.toMutableList()
    // Keys come from the fetched points so that events replayed from sequence 0 do not duplicate
    // them.
    val seenSteps = metrics.mapTo(HashSet()) { it.step to it.kind }
    // A failed log fetch starts the tail empty instead of failing observation, and blank lines are
    // dropped.
    val logs = runCatching { logs(jobId, tail = 200) }
      .getOrDefault("")
      .lines().filter { it.isNotEmpty() }.toMutableList()
    // Latest sample per (prompt id, variant).
    val samples = LinkedHashMap<Pair<String, String>, JobSample>()
    // The first snapshot goes out before any event, so a job with no new events still shows its
    // state.
    publish(this, summary, metrics, logs, samples)

    // Events replay from sequence 0, and the collector filters steps already seen. The flow ends
    // when events ends.
    events(jobId, afterSeq = 0).collect(
      ObserveCollector(seenSteps, metrics, summary, logs, this, samples, this@RemoteTrainingController, jobId),
    )
  }

  override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries =
    decode(
      MetricSeries.serializer(),
      getText(
        path = "${jobPath(jobId)}/metrics",
        query = mapOf("after_step" to afterStep.toString(), "max_points" to maxPoints.toString()),
      ),
    )

  // The logs are returned as raw text, with at most tail lines requested.
  override suspend fun logs(jobId: String, tail: Int): String =
    getText("${jobPath(jobId)}/logs", mapOf("tail" to tail.toString()))

  // ── Job control ───────────────────────────────────────────────────────────────────────

  override suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String): JobState {
    // The requester travels in the X-Seldaro-Client header, and only the state field of the answer
    // is returned.
    val body = buildJsonObject { put("mode", mode.wire) }
    val text = postText("${jobPath(jobId)}/cancel", body.toString(), headers = mapOf(HEADER_CLIENT to requestedBy))
    return decode(StateBody.serializer(), text).state
  }

  override suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult {
    // Only the batch-shape overrides are sent.
    val body = buildJsonObject {
      // Null or empty overrides send {} with no overrides key.
      if (overrides != null && !overrides.isEmpty) {
        put(
          "overrides",
          buildJsonObject {
            // A null field is left out rather than sent as null.
            overrides.perDeviceBatchSize?.let { put("per_device_batch_size", it) }
            overrides.gradientAccumulationSteps?.let { put("gradient_accumulation_steps", it) }
          },
        )
      }
    }
    val text = postText("${jobPath(jobId)}/resume", body.toString())
    return decode(StartResult.serializer(), text)
  }

  override suspend fun retryRegistration(jobId: String): JobState {
    // The server answers with the job's new state.
    val text = postText("${jobPath(jobId)}/retry-registration", "{}")
    return decode(StateBody.serializer(), text).state
  }

  override suspend fun retryExport(jobId: String): StartResult {
    val text = postText("${jobPath(jobId)}/retry-export", "{}")
    return decode(StartResult.serializer(), text)
  }

  override suspend fun delete(jobId: String): Boolean {
    // True when the server accepted the delete and false on 404. Other refusals throw.
    val text = call(method = HttpMethod.Post, path = "${jobPath(jobId)}/delete", jsonBody = "{}", allow404 = true, notFoundCode = "job_not_found")
    return text != null
  }

  // ── Runtime, imports, artifacts ───────────────────────────────────────────────────────

  override suspend fun setupRuntime(profile: String?, buildLlamaCpp: Boolean): StartResult {
    // A null profile is omitted, and build_llama_cpp is sent only when true, so the defaults send
    // {}.
    val body = buildJsonObject {
      profile?.let { put("profile", it) }
      if (buildLlamaCpp) put("build_llama_cpp", true)
    }
    val text = postText("/v1/train/runtime/setup", body.toString())
    return decode(StartResult.serializer(), text)
  }

  override suspend fun importModel(request: ModelImportRequest): StartResult {
    val body = trainingJson.encodeToString(ModelImportRequest.serializer(), request)
    val text = postText("/v1/local-models/import", body)
    return decode(StartResult.serializer(), text)
  }

  override suspend fun convertModel(request: ConvertModelRequest): StartResult {
    val body = buildJsonObject {
      // Artifacts are sent as JSON strings, and verify only when set.
      put("artifacts", buildJsonArray { request.artifacts.forEach { add(JsonPrimitive(it)) } })
      request.verify?.let { put("verify", it) }
    }
    val text = postText("${modelPath(request.modelId)}/convert", body.toString())
    return decode(StartResult.serializer(), text)
  }

  public override suspend fun removeModel(modelId: String): RemoveOutcome {
    // A refusal is an ANSWER here, not a failure to surface: 409 carries the model's
    // owner (`loaded_by`), and the outcome reports it.
    return remote.exchange(timeoutMillis = options.requestTimeoutMillis, configure = {
      method = HttpMethod.Post
      url(remote.url("${modelPath(modelId)}/delete"))
      accept(ContentType.Application.Json)
      setBody(TextContent("{}", ContentType.Application.Json))
    }) { response ->
      val bodyText = response.bodyAsText()
      when {
        // A success whose body does not decode as RemoveOutcome still counts as removed.
        response.status.isSuccess() ->
          runCatching { trainingJson.decodeFromString(RemoveOutcome.serializer(), bodyText) }
            .getOrNull()
            ?: RemoveOutcome(removed = true)
        response.status == HttpStatusCode.Conflict -> {
          val error = RemoteErrors.fromBody(response.status, bodyText, remote.base)
          // loaded_by is read from the raw error object, since the decoded error carries only code
          // and message.
          val errorObject = (trainingJson.parseToJsonElementOrNull(bodyText) as? JsonObject)?.get("error") as? JsonObject
          // A loaded_by that is not a string, such as a number or JSON null, becomes null.
          val loadedBy = (errorObject?.get("loaded_by") as? JsonPrimitive)
            ?.takeIf { primitive -> primitive.isString }
            ?.content
          RemoveOutcome(removed = false, code = error.code, message = error.message, loadedBy = loadedBy)
        }
        else -> throw RemoteErrors.fromBody(response.status, bodyText, remote.base)
      }
    }
  }

  override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo {
    val body = buildJsonObject {
      // Only the path string is sent. The server reads the file itself, and no bytes go with this
      // request.
      put("path", hostPath)
      formatHint?.let { put("format_hint", it) }
    }
    val text = postText("/v1/train/datasets", body.toString())
    return decode(DatasetInfo.serializer(), text)
  }

  override suspend fun putDataset(
    name: String,
    bytes: Flow<ByteArray>,
    declaredSha256: String?,
    declaredLength: Long,
  ): DatasetInfo {
    // A negative length fails before any bytes are read.
    require(declaredLength >= 0) { "declaredLength must be ≥ 0" }
    // Without a declared digest the bytes are buffered, up to a cap, to compute one.
    val digest: String
    val source: Flow<ByteArray>
    // A declared digest is only lowercased and never checked against the bytes, which stream
    // through untouched.
    if (declaredSha256 != null) {
      digest = declaredSha256.lowercase()
      source = bytes
    } else {
      // The check runs before any bytes are read, so an over-limit upload without a digest fails
      // at once.
      if (declaredLength > options.uploadHashBufferLimitBytes) {
        throw TrainingException(
          "upload_hash_required",
          "uploads over ${options.uploadHashBufferLimitBytes} bytes need a declared SHA-256",
        )
      }
      // This reads exactly declaredLength bytes or throws, so the digest covers what will be sent.
      val buffered = collectExactly(bytes, declaredLength)
      digest = sha256Hex(buffered)
      // The buffered bytes go out again as one chunk.
      source = flowOf(buffered)
    }
    // A cheap request goes ahead of the upload stream.
    getText("/v1/train/jobs", mapOf("limit" to "1"))

    // The declared length becomes the Content-Length, and a count that differs fails at the end of
    // the write.
    val body = StreamedNdjson(source, declaredLength)
    // The upload is sent directly rather than through call, with the digest and dataset name as
    // headers.
    val responseText = remote.exchange(
      // A whole file streams here; the per-request timeout must not truncate it.
      timeoutMillis = Long.MAX_VALUE,
      configure = {
        method = HttpMethod.Put
        url(remote.url("/v1/train/datasets"))
        accept(ContentType.Application.Json)
        header(HEADER_CONTENT_SHA256, digest)
        header(HEADER_DATASET_NAME, name)
        setBody(body)
      },
    ) { response ->
      val text = response.bodyAsText()
      // A refusal is raised with the response body attached.
      if (!response.status.isSuccess()) throw RemoteErrors.fromBody(response.status, text, remote.base)
      text
    }
    return decode(DatasetInfo.serializer(), responseText)
  }

  override suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo {
    val body = trainingJson.encodeToString(ComposeDatasetRequest.serializer(), request)
    val text = postText("/v1/train/datasets/compose", body)
    return decode(DatasetInfo.serializer(), text)
  }

  override suspend fun datasets(): List<DatasetInfo> {
    val text = getText("/v1/train/datasets")
    return decode(DatasetsBody.serializer(), text).datasets
  }

  override suspend fun compare(request: CompareRequest): StartResult {
    val body = trainingJson.encodeToString(CompareRequest.serializer(), request)
    val text = postText("/v1/local-models/compare", body)
    return decode(StartResult.serializer(), text)
  }

  // prompt, output and source are always sent, while verdict, correction, compare model and job id
  // are sent only when set. The answer is the id of the stored record.
  override suspend fun recordFeedback(sample: ModelTestSample): Long {
    val body = buildJsonObject {
      put("prompt", trainingJson.encodeToJsonElement(ListSerializer(PromptMessage.serializer()), sample.prompt))
      put("output", sample.output)
      sample.verdict?.let { put("verdict", it.wire) }
      sample.correction?.let { put("correction", it) }
      sample.compareModelId?.let { put("compare_model_id", it) }
      sample.jobId?.let { put("job_id", it) }
      put("source", sample.source)
    }
    val text = postText("${modelPath(sample.modelId)}/feedback", body.toString())
    return decode(IdBody.serializer(), text).id
  }

  override suspend fun feedback(modelId: String): List<ModelTestSample> =
    decode(SamplesBody.serializer(), getText("${modelPath(modelId)}/feedback")).samples

  // ── Local models (beyond the TrainingController contract) ─────────────────────────────

  /** Every imported model as the server reports it. */
  public suspend fun localModels(): List<JsonObject> {
    val text = getText("/v1/local-models")
    // Accepts a bare array, or an object whose first array-valued field holds the list:
    // {"models":[...]} yields that array.
    val array = when (val root = trainingJson.parseToJsonElementOrNull(text)) {
      is JsonArray -> root
      is JsonObject -> root.values.firstOrNull { it is JsonArray } as? JsonArray
      else -> null
    } ?: throw protocolError("/v1/local-models did not answer a list")
    // Entries that are not objects are dropped.
    return array.filterIsInstance<JsonObject>()
  }

  /** One model as the server reports it, or null when the server has no such model. */
  public suspend fun localModel(modelId: String): JsonObject? {
    // A 404 answers null, while an answer that is not an object throws a protocol error.
    val text = call(method = HttpMethod.Get, path = modelPath(modelId), allow404 = true) ?: return null
    return trainingJson.parseToJsonElementOrNull(text) as? JsonObject
      ?: throw protocolError("${modelPath(modelId)} did not answer an object")
  }

  /** Re-hashes a model's weights on the server; an answer that is not an object reads as empty. */
  public suspend fun rehashModel(modelId: String): JsonObject {
    val text = postText("${modelPath(modelId)}/rehash", "{}")
    return (trainingJson.parseToJsonElementOrNull(text) as? JsonObject)
      ?: JsonObject(emptyMap())
  }

  override suspend fun shutdown(drainMillis: Long) {
    // Nothing runs locally, so there is nothing to drain.
  }

  // ── internals ─────────────────────────────────────────────────────────────────────────

  /** True when a fresh page shows the job settled with nothing after [lastSeq]; a gone job (404) throws. */
  private suspend fun stillSettled(jobId: String, lastSeq: Long): Boolean =
    try {
      // Asks for at most one event after lastSeq with no wait, so the page returns at once. Any
      // event found means the job is still producing and the stream must reconnect. A refusal
      // other than 404 reads as not settled.
      val page = eventsPage(jobId, lastSeq, 0L, 1)
      page.settled && page.events.isEmpty()
    } catch (error: CancellationException) {
      throw error
    } catch (error: TrainingException) {
      if (error.status == 404) throw error
      false
    }

  /** Configured delay, else the server's `retry:`, else the default; doubled per repeated failure and capped. */
  private fun reconnectDelay(serverRetry: Long?, failures: Int): Long {
    // The configured delay takes precedence over the server's retry: value.
    val base = options.reconnectDelayMillis ?: serverRetry ?: DEFAULT_RETRY_MILLIS
    // No backoff applies until the second failure. With a 3000 ms base, 3 failures give 3000 × 4 =
    // 12000 ms, and the multiplier stops growing at 1024.
    val scaled = if (failures > 1) base * (1L shl (failures - 1).coerceAtMost(10)) else base
    // The result is then clamped to maxReconnectDelayMillis.
    return scaled.coerceIn(0L, options.maxReconnectDelayMillis)
  }

  /** Refusal for a spec that is not even JSON, or null. */
  private fun localSyntaxRefusal(specJson: String): ValidationReport? {
    // Only json_invalid issues refuse locally, and every other scan finding is left to the server.
    val syntax = JsonScanner.scan(specJson).filter { it.code == "json_invalid" }
    return if (syntax.isEmpty()) null
    else ValidationReport(ok = false, issues = syntax)
  }

  // The !! holds because call answers null only when allow404 is set, which this never does.
  private suspend fun getText(
    path: String,
    query: Map<String, String?> = emptyMap(),
    timeoutMillis: Long = options.requestTimeoutMillis,
  ): String = call(method = HttpMethod.Get, path = path, query = query, timeoutMillis = timeoutMillis)!!

  // The !! holds for the same reason: allow404 stays false, so null is never returned.
  private suspend fun postText(
    path: String,
    jsonBody: String,
    headers: Map<String, String> = emptyMap(),
    timeoutMillis: Long = options.requestTimeoutMillis,
  ): String = call(method = HttpMethod.Post, path = path, jsonBody = jsonBody, headers = headers, timeoutMillis = timeoutMillis)!!

  /**
   * Runs one request; a refusal becomes a [TrainingException].
   *
   * @param allow404 a 404 answers null instead of failing.
   */
  private suspend fun call(
    method: HttpMethod,
    path: String,
    query: Map<String, String?> = emptyMap(),
    jsonBody: String? = null,
    headers: Map<String, String> = emptyMap(),
    timeoutMillis: Long = options.requestTimeoutMillis,
    allow404: Boolean = false,
    notFoundCode: String? = null,
  ): String? = remote.exchange(timeoutMillis = timeoutMillis, configure = {
    this.method = method
    url(remote.url(path))
    query.forEach { (key, value) -> if (value != null) parameter(key, value) }
    accept(ContentType.Application.Json)
    headers.forEach { (key, value) -> header(key, value) }
    if (jsonBody != null) setBody(TextContent(jsonBody, ContentType.Application.Json))
  }) { response ->
    val text = response.bodyAsText()
    when {
      response.status.isSuccess() -> text
      // A 404 becomes null only when the caller allowed it; otherwise it throws like any other
      // refusal.
      allow404 && response.status == HttpStatusCode.NotFound -> null
      else -> throw RemoteErrors.fromBody(response.status, text, remote.base, notFoundCode)
    }
  }

  // Any decoding failure becomes a protocol error that quotes only the first line of the cause's
  // message.
  private fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T =
    try {
      trainingJson.decodeFromString(deserializer, text)
    } catch (error: Exception) {
      throw protocolError("unexpected answer from $endpoint: ${error.message?.lineSequence()?.firstOrNull()}", error)
    }

  private fun protocolError(message: String, cause: Throwable? = null): TrainingException =
    TrainingException("remote_protocol_error", message, FailureCodes.remedy("remote_protocol_error"), cause = cause)

  // The id goes through RemoteHttp.segment before it becomes a path segment.
  private fun jobPath(jobId: String): String = "/v1/train/jobs/${RemoteHttp.segment(jobId)}"

  private fun modelPath(modelId: String): String = "/v1/local-models/${RemoteHttp.segment(modelId)}"

  /**
   * Buffers an upload whose digest the caller could not declare, keeping at most [length] bytes.
   * A source shorter than [length] is refused via [lengthMismatch].
   */
  private suspend fun collectExactly(bytes: Flow<ByteArray>, length: Long): ByteArray {
    // The buffer is sized from the declared length, which putDataset has already capped at
    // uploadHashBufferLimitBytes.
    val out = ByteArray(length.toInt())
    var offset = 0
    bytes.collect { chunk ->
      // Bytes past the declared length are not kept.
      val take = minOf(chunk.size.toLong(), length - offset).toInt()
      chunk.copyInto(out, destinationOffset = offset, startIndex = 0, endIndex = take)
      offset += take
    }
    // Only a shortfall is detected here, because a source that was too long has already been cut
    // to length.
    if (offset.toLong() != length) {
      // A short (or empty) source is a broken contract, not a digest to reconcile.
      throw lengthMismatch(length, offset.toLong())
    }
    return out
  }

  @Serializable
  private class IdBody(val id: Long)

  // A missing jobs key decodes as an empty list; the two envelopes below do the same.
  @Serializable
  private class JobsBody(val jobs: List<TrainingJobSummary> = emptyList())

  @Serializable
  private class SamplesBody(val samples: List<ModelTestSample> = emptyList())

  @Serializable
  private class DatasetsBody(val datasets: List<DatasetInfo> = emptyList())

  // state has no default, so an answer without it fails decoding.
  @Serializable
  private class StateBody(val state: JobState)

  /** How one stream attempt ended, when it did not throw. */
  private enum class StreamOutcome { SETTLED, CLOSED, FAILED }

  /** A streamed request body with a declared exact length; a source that delivers another count fails. */
  private class StreamedNdjson(private val bytes: Flow<ByteArray>, private val length: Long) : OutgoingContent.WriteChannelContent() {
    /**
     * The length is declared before any byte is written, so the request announces it as
     * Content-Length.
     */
    override val contentLength: Long = length
    override val contentType: ContentType = ContentType("application", "x-ndjson")

    override suspend fun writeTo(channel: ByteWriteChannel) {
      var written = 0L
      bytes.collect { chunk ->
        channel.writeFully(chunk, 0, chunk.size)
        written += chunk.size
      }
      // The check comes only after every chunk has been written, so a wrong count fails the
      // request at its end.
      if (written != length) throw lengthMismatch(length, written)
    }
  }

  // The header names are public so other code can refer to the same wire names.
  public companion object {
    public const val HEADER_CLIENT: String = "X-Seldaro-Client"
    public const val HEADER_IDEMPOTENCY_KEY: String = "Idempotency-Key"
    public const val HEADER_CONTENT_SHA256: String = "X-Content-Sha256"
    public const val HEADER_DATASET_NAME: String = "X-Dataset-Name"
    public const val HEADER_LAST_EVENT_ID: String = "Last-Event-ID"

    /** Reconnect delay when neither the options nor the server name one. */
    private const val DEFAULT_RETRY_MILLIS: Long = 3_000

    /** Upper bounds for one events page request. */
    public const val MAX_WAIT_SECONDS: Long = 25
    public const val MAX_PAGE: Int = 200

    /** Refusal for a byte count that differs from the declared length. */
    private fun lengthMismatch(declared: Long, actual: Long): TrainingException =
      TrainingException(
        "dataset_hash_mismatch",
        "the upload produced $actual bytes but declared $declared",
      )

    /** Evenly samples, keeping the first and last point. */
    internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
      // Lists of up to max points, or a max below 2, are returned unchanged.
      if (points.size <= max || max < 2) return points
      // The stride is the ceiling of (n - 1) / (max - 1). For 1000 points and max 500 it is (999 +
      // 498) / 499 = 3.
      val stride = (points.size - 1 + (max - 2)) / (max - 1)
      val sampled = ArrayList<MetricPoint>(max)
      var index = 0
      // The loop stops before the last index, so that point is not added twice. With 1000 points
      // and stride 3 it keeps indices 0 through 996, 333 points, and the result holds 334.
      while (index < points.size - 1 && sampled.size < max - 1) {
        sampled.add(points[index])
        index += stride
      }
      sampled.add(points.last())
      return sampled
    }
  }
}
