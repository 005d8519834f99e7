/*
 * Tests the coroutine helpers. The app scope builders attach a CoroutineName, a dispatcher and a
 * LifetimeCoroutineContext whose nested lifetime ends with the given one. Also covered are
 * supervisor scopes with a crash handler, the app-wide short-term task scope, the Loom dispatcher
 * and dispatcher test mode. Flow operators log and drop a failing item but still let cancellation
 * through, and OperationState flows yield a result or an error and survive a JSON round trip. Each
 * test builds its own scope or flow and cancels what it leaves running.
 */
package ai.garrovio.tools.coroutines

import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeCoroutineContext
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.coroutines.ContinuationInterceptor
import kotlin.time.Duration.Companion.seconds
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CoroutinesTest {
    private val logger = KotlinLogging.logger {}

    @Test
    fun `app scope carries its name, dispatcher and a nested lifetime`() {
        // given is nested under eternal because eternal has no definition and can never be ended.
        val given = Lifetime.eternal.createNested()
        var terminated = false
        val scope = buildAppDefaultCoroutineScope("app", logger, given, Dispatchers.Unconfined) { terminated = true }
        assertEquals("app", scope.coroutineContext[CoroutineName]?.name)
        // The ContinuationInterceptor key returns the dispatcher passed to the builder.
        assertSame(Dispatchers.Unconfined, scope.coroutineContext[ContinuationInterceptor])
        val lifetime = scope.coroutineContext[LifetimeCoroutineContext]!!.lifetime
        assertTrue(lifetime.isAlive)
        // Ending given must end the scope's lifetime. LifetimeCoroutineContext registers
        // onTermination on that lifetime, which is what sets terminated.
        given.terminateIfAlive("end")
        assertTrue(lifetime.isNotAlive)
        assertTrue(terminated)
    }

    @Test
    fun `scope on a dead lifetime gets a live one`() {
        // createNested on a dead lifetime returns a dead one, so a live lifetime here shows the
        // builder does not simply nest under the given lifetime when it is dead.
        val dead = Lifetime.eternal.createNested().also { it.terminateIfAlive("dead") }
        val scope = buildAppDefaultCoroutineScope("app", logger, dead, Dispatchers.Unconfined)
        assertTrue(scope.coroutineContext[LifetimeCoroutineContext]!!.lifetime.isAlive)
    }

    @Test
    fun `supervisor scope keeps siblings running and runs the crash handler`() = runBlocking {
        val crashed = CompletableDeferred<Unit>()
        val scope = buildAppSupervisorCoroutineScope(
            "supervisor", logger, dispatcher = Dispatchers.Default, customCrashHandler = { crashed.complete(Unit) },
        )
        val sibling = scope.launch { awaitCancellation() }
        scope.launch { error("boom") }
        withTimeout(5.seconds) { crashed.await() }
        // Both the sibling and the scope survive the crash, so one child's failure does not cancel
        // the others.
        assertTrue(sibling.isActive && scope.isActive)
        // Cancelling stops the sibling, which would otherwise wait forever.
        scope.cancel()
    }

    @Test
    fun `a failing task leaves the app-wide scope running`() = runBlocking {
        // The empty handler takes the error so it is not reported as uncaught, and join waits for
        // the task to end.
        AppShortTermTaskCoroutineScope.launch(CoroutineExceptionHandler { _, _ -> }) { error("boom") }.join()
        assertTrue(AppShortTermTaskCoroutineScope.isActive)
    }

    @Test
    fun `Loom runs on a virtual thread and test mode makes app dispatchers Unconfined`() = runBlocking {
        // The block runs on Dispatchers.Loom, and the thread it sees must be virtual.
        assertTrue(withContext(Dispatchers.Loom) { Thread.currentThread().isVirtual })
        // After dispatchersTestMode, each of the four app dispatchers is expected to be
        // Dispatchers.Unconfined.
        dispatchersTestMode()
        listOf(
            APP_DISPATCHERS_CPU_INTENSIVE, APP_DISPATCHERS_IO_SUBSCRIPTION,
            APP_DISPATCHERS_SHORT_TERM_TASK, APP_DISPATCHERS_DELAYED_RESULT_TASK,
        ).forEach { assertSame(Dispatchers.Unconfined, it) }
    }

    @Test
    fun `a failing item is logged and dropped`() = runBlocking {
        // Item 2 throws and is dropped, so only 1 and 3 come through: 10 and 30 after mapping, and
        // 1 and 3 after onEach.
        assertEquals(listOf(10, 30), flowOf(1, 2, 3).mapWithTryCatch(logger) { if (it == 2) error("bad") else it * 10 }.toList())
        assertEquals(listOf(1, 3), flowOf(1, 2, 3).onEachWithTryCatch(logger) { if (it == 2) error("bad") }.toList())
    }

    @Test
    fun `cancellation still stops the flow`() = runBlocking {
        // A CancellationException is rethrown rather than logged and dropped.
        assertFailsWith<CancellationException> {
            flowOf(1).mapWithTryCatch(logger) { throw CancellationException("stop") }.toList()
        }
        // An IllegalStateException whose cause is a CancellationException is also rethrown, not
        // dropped.
        assertFailsWith<IllegalStateException> {
            flowOf(1).onEachWithTryCatch(logger) { throw IllegalStateException(CancellationException("stop")) }.toList()
        }
    }

    @Test
    fun `launchInWithLogException keeps a failure from the scope`() = runBlocking {
        val scope = CoroutineScope(Job() + Dispatchers.Default)
        // The flow fails at once. The job still ends without being cancelled, and the scope is a
        // plain Job, not a supervisor, yet stays active, so the failure is caught inside the
        // launched job.
        val job = flow<Int> { error("boom") }.launchInWithLogException(scope, logger)
        job.join()
        assertFalse(job.isCancelled)
        assertTrue(scope.isActive)
        scope.cancel()
    }

    @Test
    fun `pairs come with their previous item`() = runBlocking {
        // Each item is paired with the one before it, and the first item is paired with null.
        assertEquals(listOf<Pair<Int?, Int>>(null to 1, 1 to 2, 2 to 3), flowOf(1, 2, 3).zipWithNext().toList())
        val seen = mutableListOf<Int>()
        val source = flowOf(1, 2)
        // When disabled, the same flow instance comes back. When enabled, the action runs for each
        // item.
        assertSame(source, source.onEachIfEnabled(false) { seen += it })
        source.onEachIfEnabled(true) { seen += it }.toList()
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun `operation state flow yields the result or throws the error`() = runBlocking {
        // get skips progress states and returns the result of the finish state, which is 5.
        assertEquals(5, flowOf(OperationState.progress(10), OperationState.finish(5)).get())
        // An error state makes wait throw a RuntimeException carrying the message, and a finish
        // with a null result makes get throw IllegalArgumentException.
        val error = assertFailsWith<RuntimeException> { flowOf(OperationState.error<Int>("failed")).wait() }
        assertEquals("failed", error.message)
        assertFailsWith<IllegalArgumentException> { flowOf(OperationState.finish<Int?>(null)).get() }
        // map transforms a finished result (2 becomes 4) and leaves a progress state as progress.
        assertEquals(4, OperationState.finish(2).map { it * 2 }.result)
        assertTrue(OperationState.progress<Int>(50).map { it * 2 }.isProgress)
        assertFalse(OperationState.error<Int>(40, "failed").finishedOk)
    }

    @Test
    fun `operation state JSON round trip`() {
        // The serializer is built from the element serializer, and the decoded value must equal
        // the one encoded.
        val serializer = OperationState.serializer(Int.serializer())
        val state = OperationState.finish(7)
        assertEquals(state, Json.decodeFromString(serializer, Json.encodeToString(serializer, state)))
    }
}
