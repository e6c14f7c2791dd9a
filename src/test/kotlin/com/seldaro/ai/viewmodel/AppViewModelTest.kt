/*
 * Tests AppViewModel's reindex locking with a virtual-time scheduler as Dispatchers.Main. A
 * repository wrapper delays one directory read past the auto-reindex budget and blocks a manual
 * run inside its file-hash read on a latch, while a FileWatcher object emits one changed file. The
 * test starts the auto pass through the watcher and starts a manual reindex that takes the lock.
 * It then lets the auto pass time out, checks that isIndexing stays true, and checks that the
 * first reindex results are exactly Started. Virtual time and real latches are mixed, so the order
 * of advanceTimeBy, runCurrent and latch calls below matters.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.newRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.platform.AndroidFileSystem
import com.seldaro.ai.platform.FileWatcher
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun resetMain() = Dispatchers.resetMain()

    /** An auto-reindex pass that runs out of time while a manual reindex holds the lock leaves that lock to it. */
    @Test fun anAutoReindexTimeoutLeavesAManualRunsLockAlone() {
        val scheduler = TestCoroutineScheduler()
        // Setting Main before the view model is built makes its Main-dispatched work run on this
        // scheduler, so debounces and timeouts follow advanceTimeBy instead of the wall clock.
        Dispatchers.setMain(StandardTestDispatcher(scheduler))
        val root = tmp.newFolder("proj").apply { resolve("A.kt").writeText("class A\n") }
        val repo = newRepository()
        // Each flag is consumed with getAndSet(false), so only the first directory read is slowed
        // and only the first file-hash read blocks.
        val slowRead = AtomicBoolean(false)
        val manualWaits = AtomicBoolean(false)
        // entered tells the test thread the manual run is inside its read, and release lets that
        // read finish. These are real latches that block real threads, untouched by virtual time.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Delegation sends every repository call not overridden here straight to repo.
        val slow = object : AppDataRepository by repo {
            // A directory read that outlasts the auto-reindex budget, and a manual run held inside its own read.
            override suspend fun fetchAllDirectories() =
                repo.fetchAllDirectories().also { if (slowRead.getAndSet(false)) delay(AppViewModel.MAX_INDEX_TIME_MS) }
            override suspend fun existingFileHashes(directoryId: Long) =
                repo.existingFileHashes(directoryId).also { if (manualWaits.getAndSet(false)) { entered.countDown(); release.await() } }
        }
        // One slot of extra buffer lets tryEmit hand the change over even if the view model's
        // collector has not resumed yet.
        val changed = MutableSharedFlow<Set<String>>(extraBufferCapacity = 1)
        // start and stop do nothing, so changes reach the view model only through the tryEmit
        // below.
        val watcher = object : FileWatcher {
            override val isSupported = true
            override val changes = changed
            override fun start(roots: Set<String>) = Unit
            override fun stop() = Unit
        }
        val fs = AndroidFileSystem(RuntimeEnvironment.getApplication())
        val vm = AppViewModel(slow, FileIndexer(slow, fs), fs, watcher, stalenessRegistry = IndexStalenessRegistry())
        val results = CopyOnWriteArrayList<ReindexResult>()
        // The collector runs on the same scheduler, so results are gathered only when the
        // scheduler runs; advanceUntilIdle starts it before anything is emitted.
        CoroutineScope(StandardTestDispatcher(scheduler)).launch { vm.reindexResults.collect { results += it } }
        scheduler.advanceUntilIdle()
        // runBlocking runs the suspend insert on the test thread, outside the scheduler.
        val id = runBlocking { repo.insertDirectory(root.path, "proj") }

        slowRead.set(true)
        manualWaits.set(true)
        // A path under the inserted root, so the change belongs to the directory just inserted.
        changed.tryEmit(setOf(File(root, "A.kt").path))
        scheduler.advanceTimeBy(31_000) // past the debounce: the pass waits in its slow read
        vm.reindexDirectory(id)
        // runCurrent dispatches the manual run. The read that then blocks is not paced by the
        // scheduler, which is why the test waits on entered in real time.
        scheduler.runCurrent()
        assertTrue(entered.await(10, TimeUnit.SECONDS)) // the manual run holds the lock
        scheduler.advanceTimeBy(AppViewModel.MAX_INDEX_TIME_MS) // the auto pass times out
        scheduler.runCurrent()
        assertTrue(vm.isIndexing.value) // the manual run's progress stays
        // Releasing the manual run lets it finish. The loop below alternates runCurrent with real
        // sleeps, so work that comes back through the scheduler from another thread still runs.
        release.countDown()
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            scheduler.runCurrent()
            Thread.sleep(10)
        }
        // The loop stops at the first result, so this checks that what arrived is exactly one
        // Started, with no result from the timed-out auto pass beside it.
        assertEquals(listOf<ReindexResult>(ReindexResult.Started), results.toList())
    }
}
