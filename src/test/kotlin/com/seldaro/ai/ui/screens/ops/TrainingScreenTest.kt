package com.seldaro.ai.ui.screens.ops

import com.seldaro.ai.ui.setAppContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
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
import com.seldaro.ai.ui.screens.training.TrainingRoute
import com.seldaro.ai.ui.screens.training.chatIdFor
import com.seldaro.ai.ui.screens.training.rememberTrainingEnvironment
import com.seldaro.ai.ui.startAppGraph
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.RetrainDataOption
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardStep
import java.io.File
import kotlinx.coroutines.flow.toList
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

    @Test fun theTrainedModelAnswersAPromptAndItsRatingIsKept() {
        val env = environment()
        val jobs = follow(env, startRun(env, steps = 4))
        val model = jobs.state.value.selectedSummary!!.outputModelIds.first()
        // "Chat with this model" opens the chat on the app's local provider with the run's chat id.
        val provider = startAppGraph().get<SeldaroLocalLlmProvider>()
        val prompt = listOf(PromptMessage("user", "What is 7 plus 7?"))
        val reply = runBlocking { provider.chat(chatIdFor(host, model), listOf(ChatMessage.User("What is 7 plus 7?")), emptyList()).toList() }
            .joinToString("") { it.content }
        assertTrue(reply, reply.contains("\"What is 7 plus 7?\""))
        jobs.rate(ModelTestSample(modelId = model, prompt = prompt, output = "14", verdict = Verdict.GOOD))
        rule.waitUntil(5_000) { jobs.state.value.notice == "Rating saved (#1)." }
        assertEquals(Verdict.GOOD, runBlocking { env.controllerFor(host).feedback(model) }.single().verdict)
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
}
