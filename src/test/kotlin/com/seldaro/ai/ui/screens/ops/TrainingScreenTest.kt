package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.App
import com.seldaro.ai.rememberHubLookup
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.JobState.SUCCEEDED
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.ui.screens.training.RetrainLaunch
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.training.TrainingRoute
import com.seldaro.ai.ui.screens.training.rememberTrainingEnvironment
import com.seldaro.ai.ui.shell.click
import com.seldaro.ai.ui.shell.setApp
import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.ai.ui.shell.waitForText
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.ai.viewmodel.HubLookup
import com.seldaro.ai.viewmodel.HubLookupState
import com.seldaro.ai.viewmodel.HubModelInfo
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.RetrainDataOption
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardStep
import java.io.File
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.trainer.TrainerServer

/** The Training screen and its view models against the training-host stand-in, reached through the target the user adds. */
@RunWith(RobolectricTestRunner::class)
class TrainingScreenTest {
    @get:Rule val rule = createComposeRule()

    private val port = run {
        System.setProperty("seldaro.trainer.stepMillis", "50") // one training step every 50 ms
        TrainerServer.start(port = 0)
    }
    private val host = TrainingHost.Remote("gx10")
    private val rows = (1..6).joinToString("\n") { """{"prompt":"What is $it plus $it?","completion":"${it + it}"}""" }

    @After fun stopHost() = TrainerServer.stop()

    /** The app's graph with no targets; the host's credential lands in the app's own credential store. */
    private fun targets(): TrainingTargetsStore {
        val koin = startAppGraph()
        return koin.get<TrainingTargetsStore>().also { store -> store.targets.value.forEach { store.remove(it.name) } }
    }

    /** The environment the Training route composes, with the stand-in added as target gx10. */
    private fun environment(): TrainingEnvironment {
        targets().upsert(TrainingTarget("gx10", "http://127.0.0.1:$port"))
        var env: TrainingEnvironment? = null
        rule.setAppContent { env = rememberTrainingEnvironment(rememberHubLookup()) }
        rule.waitForIdle()
        return env!!
    }

    private fun jsonl(text: String) = File.createTempFile("train", ".jsonl").apply { writeText(text); deleteOnExit() }.path

    private fun spec(datasetId: String, steps: Int) = """{"spec_version":1,"name":"long-run",
        "base_model":{"source":"hf","repo":"Qwen/Qwen2.5-0.5B-Instruct"},
        "dataset":{"format":"prompt_completion","train":{"source":"dataset","id":"$datasetId"}},
        "method":{"objective":"sft","adapter":"lora"},"hyperparameters":{"max_steps":$steps},
        "evaluation":{"samples":{"from_eval":0,"prompts":[[{"role":"user","content":"What is 7 plus 7?"}]]}},
        "runtime":{"require_accelerator":false}}"""

    /** A run of [steps] steps on the six rows, started through the app's controller for the target. */
    private fun startRun(env: TrainingEnvironment, steps: Int): String = runBlocking {
        val controller = env.controllerFor(host)
        val data = rows.toByteArray()
        val info = controller.putDataset("rows.jsonl", flowOf(data), null, data.size.toLong())
        controller.start(spec(info.id, steps), submittedBy = "ui").jobId
    }

    /** The runs view model, as the Training screen makes it, open on [jobId] until [done] (by default, until it succeeds). */
    private fun follow(env: TrainingEnvironment, jobId: String, done: (JobsUiState) -> Boolean = { it.selectedSummary?.state == SUCCEEDED }) =
        TrainingJobsViewModel(env::controllerFor, host).apply { selectHost(host); openJob(jobId) }
            .also { vm -> rule.waitUntil(20_000) { done(vm.state.value) } }

    /** Fires the click of the first enabled clickable node [node] matches, once it shows. */
    private fun tap(node: SemanticsMatcher) {
        val clickable = node and hasClickAction() and isEnabled()
        rule.waitUntil(20_000) { rule.onAllNodes(clickable).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(clickable).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tap(tag: String) = tap(hasTestTag(tag))

    /** In the app's shell, as a person would: signed in, Training opened from the sidebar, the stand-in added as gx10. */
    private fun openTrainingWithTarget(): TrainingEnvironment {
        startShellGraph()
        signedInUserWithWorkspace()
        targets()
        var env: TrainingEnvironment? = null
        rule.setApp { env = rememberTrainingEnvironment(rememberHubLookup()); App() }
        rule.waitForText("Acme Assistant")
        if (rule.onAllNodes(hasText("Training") and hasClickAction()).fetchSemanticsNodes().isEmpty())
            rule.click(SidebarItem.TRAINING.section.label.uppercase())
        rule.click("Training")
        tap("ai.training.addTarget")
        rule.onNodeWithTag("ai.training.addTarget.name").performTextReplacement("gx10")
        rule.onNodeWithTag("ai.training.addTarget.endpoint").performTextReplacement("http://127.0.0.1:$port")
        tap("ai.training.addTarget.confirm")
        return env!!
    }

    @Test fun addingATargetChecksItsEndpointAndShowsWhatTheHostCanTrain() {
        targets()
        rule.setAppContent { TrainingRoute(rememberTrainingEnvironment(rememberHubLookup()), onChatWith = {}) }
        rule.onNodeWithTag("ai.training.addTarget").performClick()
        rule.onNodeWithTag("ai.training.addTarget.name").performTextInput("gx10")
        rule.onNodeWithTag("ai.training.addTarget.endpoint").performTextReplacement("127.0.0.1:$port")
        rule.onNodeWithTag("ai.training.addTarget.confirm").performClick()
        rule.onNodeWithText("a target endpoint is http(s)://host:port", substring = true).assertExists()
        rule.onNodeWithTag("ai.training.addTarget.endpoint").performTextReplacement("http://127.0.0.1:$port")
        rule.onNodeWithTag("ai.training.addTarget.confirm").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("ai.training.runsEmpty").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("New training…").onFirst().performClick()
        rule.onNodeWithTag("ai.training.wizard.next").performClick() // past "Open spec" to "Where"
        val cores = Runtime.getRuntime().availableProcessors()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("$cores CPU cores", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("ai.training.capability.backend.hf-cpu").assertExists()
    }

    @Test fun theWizardReportsABadLineThenStartsARunThatSucceeds() {
        val env = environment()
        val wizard = TrainingWizardViewModel(env::controllerFor, host, fileSystem = env.fileSystem, modelsFor = env::modelsOn)
        fun state() = wizard.state.value
        rule.waitUntil(10_000) { state().capabilities is Loadable.Ready }
        wizard.dispatch(WizardAction.SetField("/runtime/require_accelerator", JsonPrimitive(false))) // a CPU-only host
        wizard.next()
        wizard.dispatch(WizardAction.SetHfBase("Qwen/Qwen2.5-0.5B-Instruct"))
        wizard.next()
        assertEquals(WizardStep.DATASET, state().step)
        val first = jsonl("{not json\n$rows")
        wizard.useDatasetPath(first)
        rule.waitUntil(10_000) { state().notice == "Uploaded ${File(first).name}." }
        wizard.inspectDataset()
        rule.waitUntil(10_000) { state().inspection is Loadable.Ready }
        val bad = state().inspection.valueOrNull!!
        assertEquals(listOf(1L), bad.issues.map { it.line })
        assertEquals(6L, bad.rowsValid)
        val fixed = jsonl(rows)
        wizard.useDatasetPath(fixed)
        rule.waitUntil(10_000) { state().notice == "Uploaded ${File(fixed).name}." }
        wizard.inspectDataset()
        rule.waitUntil(10_000) { state().inspection.valueOrNull?.ok == true }
        wizard.dispatch(WizardAction.SetObjective("sft"))
        wizard.dispatch(WizardAction.SetAdapter("lora"))
        wizard.goTo(WizardStep.REVIEW)
        assertEquals(WizardStep.REVIEW, state().step)
        rule.waitUntil(10_000) { state().currentValidation != null }
        wizard.acknowledgeWarnings(true)
        assertEquals(null, state().startBlockedReason)
        wizard.start()
        rule.waitUntil(10_000) { state().started != null }
        val jobId = state().started!!.jobId
        val jobs = follow(env, jobId) { ui -> ui.jobs.any { it.id == jobId && it.state == SUCCEEDED } } // as the runs list shows it
        assertTrue(jobs.state.value.jobs.single().outputModelIds.isNotEmpty())
    }

    /** Resolve & pin keeps what the Hub answered, so the step shows the pinned commit, its licence and gating. */
    @Test fun resolvingTheBaseRevisionKeepsTheHubAnswer() {
        val env = environment()
        val info = HubModelInfo("Qwen/Qwen2.5-0.5B-Instruct", "0123456789abcdef0123456789abcdef01234567", gated = true, license = "apache-2.0")
        val hub = object : HubLookup { override suspend fun lookup(repo: String, revision: String) = info }
        val wizard = TrainingWizardViewModel(env::controllerFor, host, fileSystem = env.fileSystem, hubLookup = hub, modelsFor = env::modelsOn)
        wizard.dispatch(WizardAction.SetHfBase(info.repo))
        wizard.resolveRevision()
        rule.waitUntil(10_000) { wizard.state.value.hub != HubLookupState.Resolving }
        assertEquals(HubLookupState.Resolved(info), wizard.state.value.hub)
    }

    @Test fun aCancelledRunResumesFromItsCheckpointAndSucceeds() {
        val env = environment()
        val jobs = follow(env, startRun(env, steps = 200)) { (it.selectedSummary?.stepsDone ?: 0) >= 3 }
        jobs.cancel(StopMode.CHECKPOINT)
        rule.waitUntil(10_000) { jobs.state.value.detail?.summary?.let { it.state == JobState.CANCELLED && it.resumable } == true }
        val stoppedAt = jobs.state.value.detail!!.summary.stepsDone
        jobs.resume()
        rule.waitUntil(30_000) { jobs.state.value.selectedSummary?.state == JobState.SUCCEEDED }
        assertEquals(2, jobs.state.value.selectedSummary!!.attempt)
        assertTrue(stoppedAt in 3 until 200)
    }

    /**
     * In the app's shell, as a person would: a finished run's Samples tab rates the tuned model's answer (read back
     * from the host), its Artifacts tab compares the model with the run's adapter and opens the chat on the model,
     * which answers the prompt typed there.
     */
    @Test fun theTrainedModelIsRatedComparedAndChattedWithFromItsRun() {
        val env = openTrainingWithTarget()
        val jobId = startRun(env, steps = 4)
        val model = "${jobId}__gguf_q4_k_m"
        val adapter = "${jobId}__adapter"
        tap("ai.training.run.$jobId") // listed by the screen's next poll

        tap("ai.training.job.tab.samples")
        rule.waitForText("[$model] You said: \"What is 7 plus 7?\"", 20_000)
        tap(hasText("Good"))
        rule.waitForText("Rating saved (#1).")
        assertEquals(Verdict.GOOD, runBlocking { env.controllerFor(host).feedback(model) }.single().verdict)

        tap("ai.training.job.tab.artifacts")
        tap("ai.training.job.compare.$model")
        rule.onNodeWithTag("ai.training.compare.prompts").performTextReplacement("Is 14 even?")
        rule.onNode(hasSetTextAction() and hasText("Baseline", substring = true)).performTextReplacement(adapter)
        tap("ai.training.compare.start")
        rule.waitForText("compare $model vs $adapter", 20_000) // the comparison's run opens
        tap("ai.training.job.tab.samples")
        rule.waitForText("[$adapter] You said: \"Is 14 even?\"", 20_000)
        rule.waitForText("[$model] You said: \"Is 14 even?\"")

        tap("ai.training.job.back")
        tap("ai.training.run.$jobId")
        tap("ai.training.job.tab.artifacts")
        tap("ai.training.job.chat.$model")
        rule.waitForText("@gx10/$model") // the chat's model picker
        rule.onNode(hasSetTextAction() and hasText("Enter to send", substring = true)).performTextReplacement("What is 7 plus 7?")
        tap(hasContentDescription("Send"))
        rule.waitForText("You said: \"What is 7 plus 7?\"", 20_000) // the reply (drawn as markdown: the id's underscores become italics)
    }

    /** A run the host is training shows, in its detail, the phase the timeline knows: "train" (the Phase row and the live pill). */
    @Test fun aRunningJobShowsTheTrainPhase() {
        val jobId = startRun(openTrainingWithTarget(), steps = 400)
        tap("ai.training.run.$jobId") // listed by the screen's next poll
        rule.waitUntil("the Phase row reads train", 20_000) { rule.onAllNodesWithText("train").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("training").assertCountEquals(0)
    }

    /** Review, reached by opening a pasted spec, offers no "Save spec…" on a device that has no folder to save it in. */
    @Test fun reviewOffersNoSaveWhereNoFolderCanBePicked() {
        openTrainingWithTarget()
        tap("ai.training.new")
        rule.onNodeWithTag("ai.training.spec.text").performTextReplacement(spec("ds-0", 4))
        tap("ai.training.spec.open")
        rule.waitForText("spec_hash")
        rule.onAllNodesWithText("Save spec…").assertCountEquals(0)
    }

    /** In the app's shell, as a person would: Import model… of a folder, referenced in place, runs an import that lists it on the host. */
    @Test fun importingAFolderRegistersItAsAModelOfTheHost() {
        val env = openTrainingWithTarget()
        val folder = kotlin.io.path.createTempDirectory("tiny-qwen").toFile().apply {
            resolve("config.json").writeText("""{"architectures":["Qwen2ForCausalLM"]}""")
            resolve("model.safetensors").writeBytes(ByteArray(64) { it.toByte() })
        }
        tap("ai.training.importModel")
        rule.onNodeWithTag("ai.training.import.path").performTextReplacement(folder.path)
        rule.onNode(hasSetTextAction() and hasText("Model name")).performTextReplacement("Tiny Qwen")
        tap("ai.training.import.reference")
        tap("ai.training.import.license")
        tap("ai.training.import.confirm")
        rule.waitForText("import Tiny Qwen", 20_000) // the import's run opens
        tap("ai.training.job.tab.artifacts")
        rule.waitForText("registered")
        val model = runBlocking { env.modelsOn(host) }.single()
        assertEquals(listOf("Tiny Qwen", "import-ref", "merged_hf", folder.path),
            listOf(model.displayName, model.origin.wire, model.kind.wire, model.path))
    }

    @Test fun retrainingAFinishedRunAddsItsFeedbackToTheData() {
        val env = environment()
        val jobs = follow(env, startRun(env, steps = 4))
        val model = jobs.state.value.selectedSummary!!.outputModelIds.first()
        val controller = env.controllerFor(host)
        val rating = ModelTestSample(modelId = model, prompt = listOf(PromptMessage("user", "2+2?")), output = "4", verdict = Verdict.GOOD)
        runBlocking { controller.recordFeedback(rating) }
        val launch = RetrainLaunch.of(host, runBlocking { controller.get(jobs.state.value.selectedJobId!!) }!!, model)!!
        val wizard = TrainingWizardViewModel(
            env::controllerFor, host, launch.draft!!, launch.step, env.fileSystem, retrain = launch.retrain, modelsFor = env::modelsOn,
        )
        rule.waitUntil(10_000) { wizard.state.value.capabilities is Loadable.Ready }
        wizard.useRetrainData(RetrainDataOption.ORIGINAL_PLUS_FEEDBACK)
        rule.waitUntil(10_000) { wizard.state.value.composed != null }
        assertEquals("Composed 7 rows", wizard.state.value.notice?.substringBefore(" as "))
        wizard.goTo(WizardStep.REVIEW)
        rule.waitUntil(10_000) { wizard.state.value.currentValidation != null }
        wizard.acknowledgeWarnings(true)
        wizard.start()
        rule.waitUntil(10_000) { wizard.state.value.started != null }
        val child = runBlocking { controller.get(wizard.state.value.started!!.jobId) }!!
        assertEquals(jobs.state.value.selectedJobId, child.spec!!["lineage"]!!.jsonObject["parent_job"]!!.jsonPrimitive.content)
    }

    /** A run that finishes while its detail is open reads Succeeded once it settles, not the state its runs-list row had. */
    @Test fun aRunThatFinishesWhileOpenShowsSucceededOnceSettled() {
        val jobId = startRun(openTrainingWithTarget(), steps = 200)
        tap("ai.training.run.$jobId") // listed, still running, by the screen's next poll
        fun pill(tag: String, text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag(tag)), useUnmergedTree = true)
        rule.waitUntil("the run is followed live", 20_000) { pill("ai.training.job.following", "live").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil("the run settles", 30_000) { pill("ai.training.job.following", "settled").fetchSemanticsNodes().isNotEmpty() }
        pill("ai.training.job.state", "Succeeded").assertCountEquals(1)
    }
}
