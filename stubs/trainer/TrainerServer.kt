// Stand-in for a training host's Local API (the trainer program on a GPU machine, reached by the
// app's RemoteTrainingController and RemoteChatClient), which can't be had here: a small HTTP server
// on this machine, loopback only, serving the calls the app makes. Capabilities are read from this
// machine (cores, memory, disk; no accelerator, so only CPU training), datasets are read from the
// JSONL sent, specs are checked with the spec rules, and a started job runs step by step on a timer
// (queued → running → succeeded, or stopping → cancelled) with its loss computed from the spec. A finished
// run registers every artifact its spec's output names (a gguf_* one as a model chat runs) and has the base and
// the tuned model answer the spec's sample prompts; a comparison has two models answer the prompts sent; an import
// registers the GGUF file or model folder at the path sent, hashed from disk, copied into this host or referenced in place.
// Start: `main` below (port from -Dseldaro.trainer.port, default 29280; one step per
// -Dseldaro.trainer.stepMillis, default 200); in a test: `TrainerServer.start(port = 0)` … `stop()`.
package stubs.trainer

import com.seldaro.ai.training.BackendInfo
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.CapabilityWarning
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetIssue
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.DatasetTokenStats
import com.seldaro.ai.training.DiskInfo
import com.seldaro.ai.training.FeedbackDatasetExporter
import com.seldaro.ai.training.FeedbackExportFormat
import com.seldaro.ai.training.HostInfo
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MemoryInfo
import com.seldaro.ai.training.MethodMatrix
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.ObjectiveMethods
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.RuntimeInfo
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.ValidationDatasetSummary
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecHash
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.spec.SpecValidator
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.training.trainingJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.exp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private class Refusal(val status: Int, val code: String, message: String, val issues: List<SpecIssue> = emptyList()) :
    Exception(message)

private class Dataset(val info: DatasetInfo, val text: String)

private class Job(
    val id: String,
    val spec: JsonObject,
    val rows: Long,
    var batch: Long,
    val accumulation: Long,
    val epochs: Double,
    val maxSteps: Long?,
    var summary: TrainingJobSummary,
) {
    val events = ArrayList<JsonObject>()
    val logs = ArrayList<String>()
    val points = ArrayList<MetricPoint>()
    var stopMode: String? = null
    var checkpointStep: Long? = null
    val artifacts = ArrayList<JobArtifact>()

    val stepsPerEpoch get() = maxOf(1L, ceil(rows.toDouble() / (batch * accumulation)).toLong())
    val total get() = maxSteps ?: maxOf(1L, ceil(stepsPerEpoch * epochs).toLong())

    /** The loss the run reaches at [step]: falls from the base's loss as the run goes on. */
    fun loss(step: Long): Double = 0.4 + 2.0 * exp(-3.0 * step / total)
}

object TrainerServer {
    private val lock = Object()
    private var server: HttpServer? = null
    private var ticker: ScheduledExecutorService? = null
    private val datasets = LinkedHashMap<String, Dataset>()
    private val jobs = LinkedHashMap<String, Job>()
    private val byKey = HashMap<String, String>()
    private val models = LinkedHashMap<String, JsonObject>()
    private val loaded = HashSet<String>()
    private val feedback = ArrayList<ModelTestSample>()
    private val tokens = HashMap<String, String>()
    private var counter = 0
    private val root: File by lazy { File(System.getProperty("java.io.tmpdir"), "seldaro-trainer-stand-in").apply { mkdirs() } }

    /** Starts on 127.0.0.1:[port] (0 = any free port) with nothing held; returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        synchronized(lock) {
            datasets.clear(); jobs.clear(); byKey.clear(); models.clear(); loaded.clear(); feedback.clear(); tokens.clear()
        }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "trainer-stand-in").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        val stepMillis = System.getProperty("seldaro.trainer.stepMillis")?.toLongOrNull() ?: 200L
        ticker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "trainer-stand-in-steps").apply { isDaemon = true } }
            .apply { scheduleAtFixedRate({ runCatching { tick() } }, stepMillis, stepMillis, TimeUnit.MILLISECONDS) }
        server = s
        return s.address.port
    }

    @Synchronized
    fun stop() {
        ticker?.shutdownNow(); server?.stop(0)
        ticker = null; server = null
    }

    // ── HTTP ────────────────────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val segments = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            if (path == "/v1/mcp/credential") return reply(ex, 200, obj { put("token", credential(query["client_id"] ?: "")) })
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (synchronized(lock) { bearer !in tokens.values }) throw Refusal(401, "not_authenticated", "unknown credential")
            val body = ex.requestBody.readBytes()
            val json = { trainingJson.parseToJsonElement(body.decodeToString().ifBlank { "{}" }).jsonObject }
            val m = ex.requestMethod
            when {
                path == "/v1/train/capabilities" -> send(ex, CapabilityReport.serializer(), capabilities())
                path == "/v1/train/schema" ->
                    if (query["example"] == null) reply(ex, 200, schema())
                    else throw Refusal(404, "example_not_found", "no example named ${query["example"]}")
                path == "/v1/train/validate" -> json().let {
                    val spec = it["spec"] as? JsonObject ?: JsonObject(emptyMap())
                    send(ex, ValidationReport.serializer(), validate(spec, it["plan"]?.toString() == "true"))
                }
                path == "/v1/train/datasets" && m == "PUT" -> send(ex, DatasetInfo.serializer(), putDataset(ex, body))
                path == "/v1/train/datasets" && m == "POST" ->
                    send(ex, DatasetInfo.serializer(), addPath(json().str("path") ?: ""))
                path == "/v1/train/datasets" ->
                    send(ex, ListSerializer(DatasetInfo.serializer()), synchronized(lock) { datasets.values.map { it.info } }, "datasets")
                path == "/v1/train/datasets/inspect" -> json().let { send(ex, DatasetReport.serializer(), inspect(it)) }
                path == "/v1/train/datasets/compose" -> send(ex, DatasetInfo.serializer(), compose(json()))
                path == "/v1/train/jobs" && m == "POST" -> send(ex, StartResult.serializer(), startJob(json()["spec"] as? JsonObject, ex))
                path == "/v1/train/jobs" -> send(ex, ListSerializer(TrainingJobSummary.serializer()), listJobs(query), "jobs")
                segments.size >= 4 && segments[2] == "jobs" -> jobCall(ex, m, segments[3], segments.getOrNull(4), query, json)
                path == "/v1/local-models" -> reply(ex, 200, obj { put("models", JsonArray(synchronized(lock) { models.values.toList() })) })
                path == "/v1/local-models/compare" && m == "POST" -> send(ex, StartResult.serializer(), compare(json(), ex))
                path == "/v1/local-models/import" && m == "POST" -> send(ex, StartResult.serializer(), importModel(json(), ex))
                segments.size >= 3 && segments[1] == "local-models" -> modelCall(ex, segments[2], segments.getOrNull(3), m, json)
                path == "/v1/models" -> reply(ex, 200, obj { put("data", JsonArray(synchronized(lock) { models.values.map { servedModel(it) } })) })
                segments.size == 4 && segments[1] == "models" -> reply(ex, 200, load(segments[2], segments[3] == "load"))
                path == "/v1/chat/completions" -> chat(ex, json())
                else -> throw Refusal(404, "not_found", "no route $m $path")
            }
        } catch (e: Refusal) {
            reply(ex, e.status, obj {
                put("error", obj {
                    put("code", e.code); put("message", e.message)
                    if (e.issues.isNotEmpty()) {
                        put("issues", trainingJson.encodeToJsonElement(ListSerializer(SpecIssue.serializer()), e.issues))
                    }
                })
            })
        } catch (e: Exception) {
            val error = obj { put("code", "bad_request"); put("message", e.message ?: e.toString()) }
            runCatching { reply(ex, 400, obj { put("error", error) }) }
        } finally {
            ex.close()
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement, type: String = "application/json") {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun <T> send(ex: HttpExchange, serializer: KSerializer<T>, value: T, wrap: String? = null) {
        val element = trainingJson.encodeToJsonElement(serializer, value)
        reply(ex, 200, if (wrap == null) element else obj { put(wrap, element) })
    }

    private fun credential(clientId: String): String {
        if (clientId.isBlank()) throw Refusal(400, "bad_request", "client_id is required")
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(lock) { tokens[clientId] = token }
        return token
    }

    // ── Capabilities and schema ─────────────────────────────────────────────────────────────

    private fun capabilities(): CapabilityReport {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val cores = Runtime.getRuntime().availableProcessors()
        val noAccelerator = "no accelerator on this machine"
        return CapabilityReport(
            host = HostInfo(
                name = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull(),
                os = System.getProperty("os.name"),
                arch = System.getProperty("os.arch"),
            ),
            memory = MemoryInfo(totalBytes = os.totalMemorySize, availableBytes = os.freeMemorySize, unified = false, source = "os"),
            disk = DiskInfo(freeBytes = root.usableSpace, trainingRoot = root.path),
            runtime = RuntimeInfo(state = "ready", profile = "cpu", protocol = 1),
            backends = listOf(BackendInfo("hf-cpu", available = true, verified = true, profile = "cpu")) +
                CapabilityReport.AUTO_ORDER.map { BackendInfo(it, available = false, reason = noAccelerator) },
            methods = MethodMatrix(mapOf("hf-cpu" to mapOf("sft" to ObjectiveMethods(mapOf("lora" to true))))),
            warnings = listOf(CapabilityWarning("cpu_only", "$noAccelerator: training runs on $cores CPU cores")),
        )
    }

    private fun schema(): JsonObject = obj {
        put("spec_version", SpecValues.SPEC_VERSION); put("spec_revision", SpecValues.SPEC_REVISION)
        put("objectives", strings(SpecValues.OBJECTIVES)); put("adapters", strings(SpecValues.ADAPTERS))
        put("dataset_formats", strings(SpecValues.DATASET_FORMATS)); put("artifacts", strings(SpecValues.ARTIFACTS))
    }

    // ── Datasets ────────────────────────────────────────────────────────────────────────────

    private fun putDataset(ex: HttpExchange, bytes: ByteArray): DatasetInfo {
        val sha = sha256(bytes)
        val declared = ex.requestHeaders.getFirst("X-Content-Sha256")?.lowercase()
        if (declared != null && declared != sha) throw Refusal(400, "dataset_hash_mismatch", "the upload hashes to $sha, not $declared")
        val name = ex.requestHeaders.getFirst("X-Dataset-Name") ?: "upload.jsonl"
        return register(bytes.decodeToString(), name, DatasetInfo.ORIGIN_UPLOAD, null, null)
    }

    private fun addPath(path: String): DatasetInfo {
        val file = File(path)
        if (!file.isFile) throw Refusal(404, "dataset_not_found", "no file $path on this host")
        return register(file.readText(), file.name, DatasetInfo.ORIGIN_PATH, null, file.path)
    }

    private fun register(text: String, name: String, origin: String, parents: List<String>?, path: String?): DatasetInfo {
        val bytes = text.toByteArray()
        val sha = sha256(bytes)
        val read = readRows(text, null)
        val info = DatasetInfo(
            DatasetInfo.idFor(sha), sha, read.rows, bytes.size.toLong(), read.format, name, origin, parents,
            System.currentTimeMillis(), path,
        )
        synchronized(lock) { datasets[info.id] = Dataset(info, text) }
        return info
    }

    private fun dataset(ref: JsonObject?): Dataset = when (ref?.str("source")) {
        "dataset" -> synchronized(lock) { datasets[ref.str("id")] }
            ?: throw Refusal(404, "dataset_not_found", "no dataset ${ref.str("id")} on this host")
        "path" -> addPath(ref.str("path") ?: "").let { synchronized(lock) { datasets.getValue(it.id) } }
        else -> throw Refusal(400, "dataset_invalid", "the dataset ref needs source dataset or path")
    }

    private class Rows(val rows: Long, val valid: Long, val format: String?, val issues: List<DatasetIssue>, val tokens: List<Long>)

    /** Reads JSONL [text] row by row: each line must be a JSON object with the fields of [format] (or of the first row's format). */
    private fun readRows(text: String, format: String?): Rows {
        var rows = 0L
        var expected = format
        val issues = ArrayList<DatasetIssue>()
        val tokens = ArrayList<Long>()
        text.lines().forEachIndexed { index, line ->
            if (line.isBlank()) return@forEachIndexed
            rows++
            val row = runCatching { trainingJson.parseToJsonElement(line) as JsonObject }.getOrNull()
            val rowFormat = row?.let { formatOf(it) }
            when {
                row == null -> issues += DatasetIssue(index + 1L, "json_invalid", message = "line ${index + 1} is not a JSON object")
                expected == null && rowFormat != null -> expected = rowFormat
                rowFormat != expected -> issues += DatasetIssue(index + 1L, "row_format_mismatch",
                    message = "line ${index + 1} has fields ${row?.keys?.sorted()}, not a $expected row")
            }
            if (row != null && rowFormat == expected) tokens += words(row)
        }
        return Rows(rows, rows - issues.size, expected, issues, tokens)
    }

    private fun formatOf(row: JsonObject): String? = when {
        "messages" in row -> "chat"
        "chosen" in row && "rejected" in row -> "preference"
        "label" in row && "completion" in row -> "unpaired_preference"
        "prompt" in row && "completion" in row -> "prompt_completion"
        "instruction" in row && "output" in row -> "alpaca"
        "text" in row -> "text"
        else -> null
    }

    private fun words(element: JsonElement): Long = when (element) {
        is JsonPrimitive -> if (element.isString) element.content.split(Regex("\\s+")).count { it.isNotEmpty() }.toLong() else 0L
        is JsonObject -> element.values.sumOf { words(it) }
        is JsonArray -> element.sumOf { words(it) }
    }

    private fun inspect(request: JsonObject): DatasetReport {
        val data = dataset(request["dataset"] as? JsonObject)
        val read = readRows(data.text, request.str("format"))
        val sorted = read.tokens.sorted()
        val maxSeq = (request["max_seq_len"] as? JsonPrimitive)?.longOrNull
        return DatasetReport(
            ok = read.issues.isEmpty() && read.valid > 0, format = read.format, rows = read.rows, rowsValid = read.valid,
            issues = read.issues.take(50), issuesTruncated = read.issues.size > 50,
            tokens = if (sorted.isEmpty()) null
                else DatasetTokenStats("whitespace", sorted[sorted.size / 2], sorted[sorted.size * 95 / 100], sorted.last()),
            maxSeqLen = maxSeq?.toInt(), overMaxSeqLen = maxSeq?.let { m -> sorted.count { it > m }.toLong() },
            duplicates = data.text.lines().filter { it.isNotBlank() }.let { it.size - it.toSet().size }.toLong(),
        )
    }

    private fun compose(request: JsonObject): DatasetInfo {
        val concat = (request["concat"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        val source = request["feedback"] as? JsonObject
        val format = source?.let { FeedbackExportFormat.fromWire(it.str("format")) ?: FeedbackExportFormat.SFT }
        val parts = concat.map { id ->
            val text = synchronized(lock) { datasets[id] }?.text?.trimEnd() ?: throw Refusal(404, "dataset_not_found", "no dataset $id")
            if (format == FeedbackExportFormat.SFT) text.lines().joinToString("\n") { asChat(it) ?: it } else text
        }
        val fromFeedback = if (source == null || format == null) null else {
            val export = FeedbackDatasetExporter.export(synchronized(lock) { feedback.filter { it.modelId == source.str("model") } }, format)
            if (export.rows == 0) throw Refusal(422, "feedback_empty", "model ${source.str("model")} has no usable feedback")
            export.jsonl.trimEnd()
        }
        val text = (parts + listOfNotNull(fromFeedback)).filter { it.isNotEmpty() }.joinToString("\n") + "\n"
        return register(text, request.str("name") ?: "composed.jsonl", DatasetInfo.ORIGIN_COMPOSE, concat, null)
    }

    /** A prompt/completion row as the chat row that SFT feedback is composed with (other rows as they are). */
    private fun asChat(line: String): String? {
        val row = runCatching { trainingJson.parseToJsonElement(line) as JsonObject }.getOrNull() ?: return null
        if (formatOf(row) != "prompt_completion") return null
        fun turn(role: String, key: String) = obj { put("role", role); put("content", row[key]!!) }
        return obj { put("messages", JsonArray(listOf(turn("user", "prompt"), turn("assistant", "completion")))) }.toString()
    }

    // ── Validation and jobs ─────────────────────────────────────────────────────────────────

    /** The spec rules (by the revision the spec names), then, for a plan, what this host holds and can run. */
    private fun validate(spec: JsonObject, plan: Boolean): ValidationReport {
        val local = SpecValidator.validate(spec)
        val issues = local.issues.toMutableList()
        var rows: Long? = null
        if (plan && issues.none { it.isError }) {
            val train = (spec["dataset"] as? JsonObject)?.get("train") as? JsonObject
            runCatching { dataset(train) }.onSuccess { rows = readRows(it.text, spec.at("dataset", "format")).valid }
                .onFailure {
                    issues += SpecIssue("/dataset/train", (it as? Refusal)?.code ?: "dataset_invalid", IssueSeverity.ERROR, it.message ?: "")
                }
            val check = capabilities().checkMethod(
                spec.at("runtime", "backend") ?: "auto", spec.at("method", "objective") ?: "sft", spec.at("method", "adapter") ?: "lora",
                spec.at("runtime", "require_accelerator") != "false",
            )
            if (!check.allowed) issues += SpecIssue("/runtime", "method_unavailable", IssueSeverity.ERROR, check.reason ?: "not runnable here")
        }
        val ok = issues.none { it.isError }
        return ValidationReport(ok, SpecValues.SPEC_VERSION, issues = issues, specHash = if (ok) SpecHash.of(spec) else null,
            dataset = rows?.let { ValidationDatasetSummary(rowsTrain = it) })
    }

    private fun startJob(spec: JsonObject?, ex: HttpExchange): StartResult {
        spec ?: throw Refusal(400, "spec_invalid", "the body needs a spec object")
        val key = ex.requestHeaders.getFirst("Idempotency-Key")
        synchronized(lock) {
            key?.let { byKey[it] }?.let { jobs[it] }?.let { return StartResult.forJob(it.id, it.summary.state, replayed = true) }
        }
        val report = validate(spec, plan = true)
        if (!report.ok) throw Refusal(422, "spec_invalid", "the spec was refused", report.issues.filter { it.isError })
        val data = dataset((spec["dataset"] as JsonObject)["train"] as JsonObject)
        val hyper = spec["hyperparameters"] as? JsonObject
        synchronized(lock) {
            val id = "job-%04d".format(++counter)
            val job = Job(
                id, spec, readRows(data.text, spec.at("dataset", "format")).valid,
                (hyper?.get("per_device_batch_size") as? JsonPrimitive)?.longOrNull ?: 1L,
                (hyper?.get("gradient_accumulation_steps") as? JsonPrimitive)?.longOrNull ?: 1L,
                (hyper?.get("epochs") as? JsonPrimitive)?.doubleOrNull ?: 1.0,
                (hyper?.get("max_steps") as? JsonPrimitive)?.longOrNull,
                TrainingJobSummary(
                    id, JobKind.TRAIN, spec.str("name") ?: id, JobState.QUEUED, phase = "queued", host = "127.0.0.1",
                    backend = "hf-cpu", specHash = report.specHash, submittedBy = ex.requestHeaders.getFirst("X-Seldaro-Client") ?: "ui",
                    createdAt = System.currentTimeMillis(),
                ),
            )
            job.summary = job.summary.copy(stepsTotal = job.total)
            jobs[id] = job
            key?.let { byKey[it] = id }
            emit(job, "queued") { put("position", jobs.values.count { it.summary.state == JobState.QUEUED }) }
            return StartResult.forJob(id, JobState.QUEUED)
        }
    }

    private fun listJobs(query: Map<String, String>): List<TrainingJobSummary> = synchronized(lock) {
        jobs.values.map { it.summary }.sortedByDescending { it.createdAt }
            .filter { s -> query["state"]?.let { it == s.state.wire } ?: true }
            .filter { s -> query["kind"]?.let { it == s.kind.wire } ?: true }
            .filter { s -> query["before"]?.toLongOrNull()?.let { s.createdAt < it } ?: true }
            .take(query["limit"]?.toIntOrNull() ?: 50)
    }

    private fun jobCall(ex: HttpExchange, method: String, id: String, action: String?, query: Map<String, String>, json: () -> JsonObject) {
        val job = synchronized(lock) { jobs[id] } ?: throw Refusal(404, "job_not_found", "no job $id on this host")
        when (action) {
            null -> send(ex, TrainingJobDetail.serializer(), synchronized(lock) {
                TrainingJobDetail(job.summary, job.spec.takeIf { job.summary.kind == JobKind.TRAIN }, artifacts = job.artifacts.toList())
            })
            "events" -> {
                val after = query["after"]?.toLongOrNull() ?: 0L
                if (ex.requestHeaders.getFirst("Accept").orEmpty().contains("text/event-stream")) stream(ex, job, after)
                else reply(ex, 200, page(job, after, query["wait"]?.toLongOrNull() ?: 0L, query["max"]?.toIntOrNull() ?: 200))
            }
            "metrics" -> send(ex, MetricSeries.serializer(), synchronized(lock) {
                val after = query["after_step"]?.toLongOrNull() ?: -1L
                val points = job.points.filter { it.step > after }
                val max = (query["max_points"]?.toIntOrNull() ?: 500).coerceAtLeast(1)
                val stride = ceil(points.size / max.toDouble()).toInt().coerceAtLeast(1)
                MetricSeries(id, points.filterIndexed { i, _ -> i % stride == 0 }, job.loss(0))
            })
            "logs" -> logs(ex, job, query["tail"]?.toIntOrNull() ?: 200)
            "cancel" -> reply(ex, 200, obj { put("state", cancel(job, json().str("mode") ?: "checkpoint", ex).wire) })
            "resume" -> send(ex, StartResult.serializer(), resume(job, json()["overrides"] as? JsonObject))
            "delete" -> synchronized(lock) {
                if (!job.summary.settled) throw Refusal(409, "job_active", "job $id is ${job.summary.state.wire}; cancel it first")
                jobs.remove(id)
                reply(ex, 200, obj { put("deleted", true) })
            }
            else -> throw Refusal(404, "not_found", "no job action $action")
        }
    }

    private fun logs(ex: HttpExchange, job: Job, tail: Int) {
        val text = synchronized(lock) { job.logs.takeLast(tail).joinToString("\n") }.toByteArray()
        ex.responseHeaders.set("Content-Type", "text/plain")
        ex.sendResponseHeaders(200, text.size.toLong())
        ex.responseBody.write(text)
    }

    private fun page(job: Job, after: Long, waitSeconds: Long, max: Int): JsonObject = synchronized(lock) {
        val deadline = System.currentTimeMillis() + 1000 * waitSeconds.coerceAtMost(25)
        while (job.events.size <= after && !job.summary.settled && System.currentTimeMillis() < deadline) {
            lock.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1))
        }
        val events = job.events.drop(after.toInt()).take(max)
        obj {
            put("events", JsonArray(events)); put("next_after", after + events.size)
            put("state", job.summary.state.wire); put("settled", job.summary.settled)
        }
    }

    /** Server-sent events after [after], as they happen, until the job settles. */
    private fun stream(ex: HttpExchange, job: Job, after: Long) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        var sent = after.toInt()
        while (true) {
            val (batch, settled) = synchronized(lock) {
                if (job.events.size <= sent && !job.summary.settled) lock.wait(10_000)
                job.events.drop(sent).toList() to job.summary.settled
            }
            val text = StringBuilder()
            batch.forEach { text.append("id: ${++sent}\ndata: $it\n\n") }
            if (batch.isEmpty() && !settled) text.append(": keep-alive\n\n")
            if (settled && synchronized(lock) { job.events.size == sent }) text.append("event: settled\ndata: {}\n\n")
            out.write(text.toString().toByteArray()); out.flush()
            if (text.endsWith("event: settled\ndata: {}\n\n")) return
        }
    }

    private fun cancel(job: Job, mode: String, ex: HttpExchange): JobState = synchronized(lock) {
        val s = job.summary
        when {
            s.settled -> throw Refusal(409, "job_settled", "job ${job.id} is already ${s.state.wire}")
            s.state == JobState.QUEUED -> finish(job, JobState.CANCELLED, resumable = job.checkpointStep != null)
            else -> {
                job.stopMode = mode
                emit(job, "stop_ack") { put("mode", mode); put("reason", "user"); put("will_checkpoint", mode == "checkpoint") }
                move(job, JobState.STOPPING, actor = ex.requestHeaders.getFirst("X-Seldaro-Client"))
            }
        }
        job.summary.state
    }

    private fun resume(job: Job, overrides: JsonObject?): StartResult = synchronized(lock) {
        if (!job.summary.resumable) throw Refusal(409, "not_resumable", "job ${job.id} has no checkpoint to resume from")
        (overrides?.get("per_device_batch_size") as? JsonPrimitive)?.longOrNull?.let { job.batch = it }
        val from = job.summary.state
        job.stopMode = null
        job.summary = job.summary.copy(attempt = job.summary.attempt + 1, resumable = false, failure = null, finishedAt = null,
            stepsDone = job.checkpointStep ?: 0, stepsTotal = job.total)
        emit(job, "reopened") { put("from", from.wire); put("action", "resume") }
        move(job, JobState.QUEUED)
        StartResult.forJob(job.id, JobState.QUEUED)
    }

    // ── The run itself ──────────────────────────────────────────────────────────────────────

    /** One step for every job that is running, and one queued job started when none runs (one job at a time). */
    private fun tick() = synchronized(lock) {
        for (job in jobs.values.toList()) {
            val s = job.summary
            when (s.state) {
                JobState.RUNNING -> step(job)
                JobState.STOPPING -> {
                    if (job.stopMode == "checkpoint") checkpoint(job)
                    finish(job, JobState.CANCELLED, resumable = job.checkpointStep != null)
                }
                else -> Unit
            }
        }
        if (jobs.values.none { it.summary.state == JobState.RUNNING || it.summary.state == JobState.STOPPING }) {
            jobs.values.firstOrNull { it.summary.state == JobState.QUEUED }?.let { job ->
                job.summary = job.summary.copy(startedAt = job.summary.startedAt ?: System.currentTimeMillis())
                move(job, JobState.RUNNING)
                emit(job, "hello") {
                    put("backend", "hf-cpu"); put("protocol", 1)
                    put("device", obj { put("kind", "cpu"); put("name", System.getProperty("os.arch")) })
                }
                emit(job, "dataset_stats") { put("rows_train", job.rows); put("format", job.spec.at("dataset", "format")) }
            }
        }
        lock.notifyAll()
    }

    private fun step(job: Job) {
        val step = job.summary.stepsDone + 1
        val loss = job.loss(step)
        val eta = (job.total - step) * (System.getProperty("seldaro.trainer.stepMillis")?.toLongOrNull() ?: 200L) / 1000
        job.points += MetricPoint(step, "train", loss, lr = 2e-4)
        emit(job, "step") {
            put("step", step); put("max_steps", job.total); put("epoch", step.toDouble() / job.stepsPerEpoch)
            put("loss", loss); put("lr", 2e-4); put("eta_s", eta)
        }
        job.summary = job.summary.copy(stepsDone = step, lastLoss = loss, etaSeconds = eta, phase = "train")
        if (step % job.stepsPerEpoch == 0L || step == job.total) {
            val evalLoss = loss + 0.05
            job.points += MetricPoint(step, "eval", evalLoss)
            emit(job, "eval") { put("step", step); put("eval_loss", evalLoss); put("perplexity", exp(evalLoss)) }
            job.summary = job.summary.copy(lastEvalLoss = evalLoss, baselineEvalLoss = job.loss(0) + 0.05)
            checkpoint(job)
        }
        if (step >= job.total) register(job)
    }

    private fun checkpoint(job: Job) {
        job.checkpointStep = job.summary.stepsDone
        emit(job, "checkpoint") {
            put("step", job.summary.stepsDone); put("fidelity", "exact")
            put("path", "${root.path}/runs/${job.id}/checkpoint-${job.summary.stepsDone}")
        }
    }

    /**
     * The finished run's outputs, as the spec's artifacts name them (else the default ones), become models of this
     * host: a gguf_* one a model chat runs (gguf_lora a GGUF adapter). Then the base and the tuned model answer each
     * of the spec's sample prompts, as `sample` events `spec-<n>`.
     */
    private fun register(job: Job) {
        val artifacts = ((job.spec["output"] as? JsonObject)?.get("artifacts") as? JsonArray)?.map { (it as JsonPrimitive).content }
            ?.ifEmpty { null } ?: SpecValues.Defaults.ARTIFACTS
        val base = (job.spec["base_model"] as? JsonObject)?.let { it.str("repo") ?: it.str("id") ?: it.str("path") }
        val ids = artifacts.map { kind ->
            val id = "${job.id}__${if (kind == "merged_hf") "merged" else kind}"
            val modelKind = when {
                kind == "adapter" -> "adapter_peft"
                kind == "gguf_lora" -> "adapter_gguf"
                kind.startsWith("gguf") -> "model"
                else -> kind
            }
            val path = "${root.path}/runs/${job.id}/$kind"
            job.artifacts += JobArtifact(kind, path = path, registeredModelId = id)
            emit(job, "artifact") { put("kind", kind); put("path", path) }
            emit(job, "registered") { put("model_id", id); put("kind", modelKind); put("path", path) }
            models[id] = obj {
                put("id", id); put("display_name", job.spec.at("output", "display_name") ?: "${job.summary.name} ($kind)")
                put("origin", "trained"); put("kind", modelKind); put("format", if (kind.startsWith("gguf")) "gguf" else "safetensors-dir")
                put("location", "run"); put("path", path); put("status", "available")
                put("base_model_id", base)
                put("lineage", obj {
                    put("job_id", job.id); put("spec_hash", job.summary.specHash)
                    put("parent_model_id", job.spec.at("lineage", "parent_model"))
                })
            }
            id
        }
        val tuned = ids.firstOrNull { it.substringAfterLast("__") !in setOf("adapter", "merged") } ?: ids.first()
        val prompts = ((job.spec["evaluation"] as? JsonObject)?.get("samples") as? JsonObject)?.get("prompts")
            ?.let { trainingJson.decodeFromJsonElement(ListSerializer(ListSerializer(PromptMessage.serializer())), it) }.orEmpty()
        prompts.forEachIndexed { n, prompt ->
            emit(job, "sample") { put("prompt_id", "spec-$n"); put("variant", "base"); put("text", answer(base ?: "base", prompt)) }
            emit(job, "sample") { put("prompt_id", "spec-$n"); put("variant", "tuned"); put("text", answer(tuned, prompt)) }
        }
        job.summary = job.summary.copy(outputModelIds = ids)
        finish(job, JobState.SUCCEEDED, resumable = false)
    }

    private fun finish(job: Job, state: JobState, resumable: Boolean) {
        job.summary = job.summary.copy(resumable = resumable, finishedAt = System.currentTimeMillis(), etaSeconds = null)
        move(job, state)
        emit(job, "end") { put("state", state.wire); put("resumable", resumable) }
    }

    private fun move(job: Job, to: JobState, actor: String? = null) {
        val from = job.summary.state
        job.summary = job.summary.copy(state = to, phase = to.wire)
        emit(job, "state") { put("from", from.wire); put("to", to.wire); actor?.let { put("actor", it) } }
    }

    private fun emit(job: Job, type: String, fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
        val event = obj {
            put("v", 1); put("type", type); put("seq", job.events.size + 1); put("job", job.id); put("attempt", job.summary.attempt)
            fields()
        }
        job.events += event
        job.logs += "$type ${event.filterKeys { it !in setOf("v", "type", "seq", "job") }}"
        lock.notifyAll()
    }

    // ── Models, chat, feedback ──────────────────────────────────────────────────────────────

    private fun model(id: String): JsonObject =
        synchronized(lock) { models[id] } ?: throw Refusal(404, "model_not_found", "no model $id on this host")

    private fun servedModel(record: JsonObject): JsonObject = obj {
        put("id", record.str("id")); put("object", "model"); put("name", record.str("display_name"))
        put("loaded", record.str("id") in loaded); put("kind", record.str("kind"))
        put("origin", record.str("origin")); put("status", record.str("status"))
    }

    private fun load(id: String, load: Boolean): JsonObject {
        model(id)
        synchronized(lock) { if (load) loaded += id else loaded -= id }
        return obj { put("id", id); put("loaded", load) }
    }

    private fun modelCall(ex: HttpExchange, id: String, action: String?, method: String, json: () -> JsonObject) {
        val record = model(id)
        when {
            action == null -> reply(ex, 200, record)
            action == "feedback" && method == "POST" -> {
                val body = json()
                val sample = synchronized(lock) {
                    val fields = JsonObject(body + mapOf("model_id" to JsonPrimitive(id)))
                    trainingJson.decodeFromJsonElement(ModelTestSample.serializer(), fields)
                        .copy(id = feedback.size + 1L, createdAt = System.currentTimeMillis()).also { feedback += it }
                }
                reply(ex, 200, obj { put("id", sample.id) })
            }
            action == "feedback" ->
                send(ex, ListSerializer(ModelTestSample.serializer()), synchronized(lock) { feedback.filter { it.modelId == id } }, "samples")
            else -> throw Refusal(404, "not_found", "no model action $action")
        }
    }

    /**
     * A comparison run of [body] (a CompareRequest): each prompt answered by the model and, when one is named, its
     * baseline, as the run's `sample` events and as unrated compare feedback of each model (what the app lists and rates).
     */
    private fun compare(body: JsonObject, ex: HttpExchange): StartResult {
        val request = trainingJson.decodeFromJsonElement(CompareRequest.serializer(), body)
        val compared = listOfNotNull(request.model, request.compareTo).onEach { model(it) }
        if (request.prompts.isEmpty()) throw Refusal(400, "bad_request", "a comparison needs at least one prompt")
        synchronized(lock) {
            val job = runningJob(body, JobKind.EVAL, "compare ${compared.joinToString(" vs ")}", request.prompts.size.toLong(), ex)
            val id = job.id
            request.prompts.forEachIndexed { i, prompt ->
                compared.forEach { model ->
                    val text = answer(model, prompt)
                    emit(job, "sample") { put("prompt_id", "p${i + 1}"); put("variant", model); put("text", text) }
                    feedback += ModelTestSample(feedback.size + 1L, model, compared.firstOrNull { it != model }, id,
                        ModelTestSample.SOURCE_COMPARE, prompt, text, createdAt = System.currentTimeMillis())
                }
            }
            finish(job, JobState.SUCCEEDED, resumable = false)
            return StartResult.forJob(id, JobState.SUCCEEDED)
        }
    }

    /**
     * An import run of [body] (a ModelImportRequest): the .gguf file (a model chat runs) or the folder (HF weights, a
     * training base) at its path is hashed, copied into this host or referenced in place, and registered under its hash.
     */
    private fun importModel(body: JsonObject, ex: HttpExchange): StartResult {
        val request = trainingJson.decodeFromJsonElement(ModelImportRequest.serializer(), body)
        val source = File(request.path)
        val gguf = source.isFile && source.extension.equals("gguf", ignoreCase = true)
        if (!gguf && !source.isDirectory) throw Refusal(404, "path_not_found_on_host", "no .gguf file or folder ${request.path} on this host")
        val files = source.walk().filter { it.isFile }.sortedBy { it.path }.toList()
        val digest = MessageDigest.getInstance("SHA-256").apply { files.forEach { update(it.readBytes()) } }
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        val modelId = "import-${sha.take(12)}"
        val copy = request.mode == ImportMode.COPY
        val path = if (copy) File(root, "models/$modelId/${source.name}").also { source.copyRecursively(it, overwrite = true) }.path else source.path
        val (kind, name, bytes) = Triple(if (gguf) "model" else "merged_hf", request.name ?: source.name, files.sumOf { it.length() })
        synchronized(lock) {
            val job = runningJob(body, JobKind.IMPORT, "import $name", files.size.toLong(), ex)
            models[modelId] = obj {
                put("id", modelId); put("display_name", name)
                put("origin", if (copy) "import-copy" else "import-ref"); put("kind", kind)
                put("format", if (gguf) "gguf" else "safetensors-dir"); put("location", if (copy) "managed" else "reference")
                put("path", path); put("sha256", sha); put("size_bytes", bytes); put("status", "available")
                put("task", request.task); put("license_provenance", if (request.acceptLicense) "user_supplied" else "undeclared")
            }
            job.artifacts += JobArtifact(kind, path = path, sha256 = sha, bytes = bytes, registeredModelId = modelId)
            emit(job, "registered") { put("model_id", modelId); put("kind", kind); put("path", path) }
            job.summary = job.summary.copy(outputModelIds = listOf(modelId))
            finish(job, JobState.SUCCEEDED, resumable = false)
            return StartResult.forJob(job.id, JobState.SUCCEEDED)
        }
    }

    /** A new one-pass job over [total] items, listed and already running; the caller holds [lock]. */
    private fun runningJob(body: JsonObject, kind: JobKind, name: String, total: Long, ex: HttpExchange): Job {
        val id = "job-%04d".format(++counter)
        val job = Job(id, body, total, 1L, 1L, 1.0, null, TrainingJobSummary(
            id, kind, name, JobState.QUEUED, phase = "queued", host = "127.0.0.1",
            backend = "hf-cpu", submittedBy = ex.requestHeaders.getFirst("X-Seldaro-Client") ?: "ui",
            createdAt = System.currentTimeMillis(),
        ))
        jobs[id] = job
        move(job, JobState.RUNNING)
        return job
    }

    /** [model]'s reply to [prompt]: the model's name and the prompt's last user turn quoted back. */
    private fun answer(model: String, prompt: List<PromptMessage>): String =
        "[$model] You said: \"${prompt.lastOrNull { it.role == "user" }?.content ?: ""}\""

    /** Answers with the model's [answer] to the messages sent, whole or streamed word by word. */
    private fun chat(ex: HttpExchange, request: JsonObject) {
        val id = request.str("model") ?: ""
        model(id)
        synchronized(lock) { loaded += id }
        val turns = (request["messages"] as? JsonArray)?.map { it as JsonObject }.orEmpty()
        val text = answer(id, turns.map { PromptMessage(it.str("role") ?: "", it.str("content") ?: "") })
        if (request["stream"]?.toString() != "true") {
            return reply(ex, 200, obj {
                put("model", id)
                val message = obj { put("role", "assistant"); put("content", text) }
                put("choices", JsonArray(listOf(obj { put("message", message); put("finish_reason", "stop") })))
            })
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val frames = Regex("\\S+\\s*").findAll(text).map { word ->
            obj { put("model", id); put("choices", JsonArray(listOf(obj { put("delta", obj { put("content", word.value) }) }))) }
        } + obj { put("model", id); put("choices", JsonArray(listOf(obj { put("delta", obj {}); put("finish_reason", "stop") }))) }
        frames.forEach { ex.responseBody.write("data: $it\n\n".toByteArray()) }
        ex.responseBody.write("data: [DONE]\n\n".toByteArray())
    }

    // ── helpers ─────────────────────────────────────────────────────────────────────────────

    private fun obj(fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject(fields)
    private fun strings(values: List<String>) = JsonArray(values.map(::JsonPrimitive))
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.at(section: String, key: String): String? = (this[section] as? JsonObject)?.str(key)
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

fun main() {
    val port = TrainerServer.start(System.getProperty("seldaro.trainer.port")?.toIntOrNull() ?: 29280)
    println("Training host stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
