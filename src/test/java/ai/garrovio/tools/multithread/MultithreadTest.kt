/*
 * Tests the multithreading helpers: blocking runners with timeouts, emit helpers, DebounceFlow,
 * InitializationJob, ReentryCoroutine, SelfRecoverFlow, SubscriptionManager with a cap on
 * subscriptions, and parallel maps that keep input order. The tests share one supervisor scope on
 * Dispatchers.Default and one lifetime nested under eternal. tearDown ends the lifetime first and
 * then cancels the scope, so every helper bound to either one stops after each test. With JUnit's
 * default per-test instances, each test gets a fresh scope and lifetime.
 */
package ai.garrovio.tools.multithread

import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeCoroutineContext
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class MultithreadTest {
    private val logger = KotlinLogging.logger {}
    /**
     * With a SupervisorJob, a child that fails, as in the throwing ReentryCoroutine test, does not
     * cancel the other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lifetime = Lifetime.eternal.createNested()

    @AfterEach
    fun tearDown() {
        // terminateIfAlive returns false when a test has already ended the lifetime, so calling it
        // again here does not throw.
        lifetime.terminateIfAlive("test finished")
        scope.cancel()
    }

    @Test
    fun `blocking helpers return the block's value`() {
        assertEquals(1, runBlockingWithTimeout { 1 })
        assertEquals(2, runBlockingWithTimeout(Dispatchers.Default) { 2 })
        val executor = Executors.newSingleThreadExecutor()
        // Closing the dispatcher after the block shuts the executor down, which isShutdown
        // confirms.
        assertEquals(3, runBlockingWithTimeoutAndClose(executor.asCoroutineDispatcher()) { 3 })
        assertTrue(executor.isShutdown)
        assertEquals(4, emitWithRunBlockingTimeoutAndLog(logger, { "emit" }) { 4 })
        // emitWithTimeoutAndLog suspends and needs a coroutine, while
        // emitWithRunBlockingTimeoutAndLog blocks by itself.
        assertEquals(5, runBlocking { emitWithTimeoutAndLog(logger, { "emit" }) { 5 } })
    }

    @Test
    fun `a timeout in the emit helpers is an IllegalStateException`() {
        assertFailsWith<IllegalStateException> {
            // A 10 ms limit on a 10 s delay times out, and the timeout surfaces as an
            // IllegalStateException.
            emitWithRunBlockingTimeoutAndLog(logger, { "slow" }, 10.milliseconds) { delay(10.seconds) }
        }
        assertFailsWith<IllegalStateException> {
            runBlocking { emitWithTimeoutAndLog(logger, { "slow" }, 10.milliseconds) { delay(10.seconds) } }
        }
    }

    @Test
    fun `the synchronized check skips the block when it is false`() {
        var runs = 0
        // The test instance serves as the lock. check is read before the block: in the first round
        // runs is 0 and the block runs, and in the second round check is false, so runs stays 1.
        repeat(2) { runBlockingWithSynchronizedCheck(this, check = { runs == 0 }) { runs++ } }
        assertEquals(1, runs)
    }

    private fun debounceFlow(delay: Duration) =
        DebounceFlow<Int, Int>(scope, "debounce", lifetime, { _, _ -> delay }) { flow, _, _ -> flow }

    @Test
    fun `debounce flow gives the last value of a burst`() = runBlocking {
        val flow = debounceFlow(500.milliseconds)
        // UNDISPATCHED makes first() start collecting before the first emit.
        val out = async(start = CoroutineStart.UNDISPATCHED) { flow.get().first() }
        // All three values arrive within the 500 ms window, so only the last one, 3, comes out.
        assertEquals(3, withTimeout(5.seconds) { (1..3).forEach { flow.emit(it) }; out.await() })
    }

    @Test
    fun `the first value alone never comes out of a debounce flow`() = runBlocking {
        // Even with a zero delay, the lone first value is not output: emitting 1, waiting 100 ms,
        // then emitting 2 yields 2.
        val flow = debounceFlow(Duration.ZERO)
        val out = async(start = CoroutineStart.UNDISPATCHED) { flow.get().first() }
        assertEquals(2, withTimeout(5.seconds) { flow.emit(1); delay(100); flow.emit(2); out.await() })
    }

    @Test
    fun `awaitInitialization starts and waits for a lazy job`() = runBlocking {
        var done = false
        // The factory returns a lazy job. The first awaitInitialization returns false and returns
        // only after the job has run (done is true), and a later call returns true.
        val initialization = InitializationJob(lifetime, "init") {
            scope.launch(start = CoroutineStart.LAZY) { delay(50); done = true }
        }
        assertFalse(initialization.awaitInitialization("first"))
        assertTrue(done)
        assertTrue(initialization.awaitInitialization("second"))
    }

    @Test
    fun `a terminated lifetime cancels the initialization`() = runBlocking {
        lateinit var job: Job
        // This job waits forever, so it can end only by being cancelled when the lifetime ends.
        // After that, awaitInitialization returns true.
        val initialization = InitializationJob(lifetime, "init") { scope.launch { awaitCancellation() }.also { job = it } }
        lifetime.terminateIfAlive("end")
        withTimeout(5.seconds) { job.join() }
        assertTrue(job.isCancelled)
        assertTrue(initialization.awaitInitialization("after end"))
    }

    @Test
    fun `a new launch soft-kills the previous one`() = runBlocking {
        // A launch on the same ReentryCoroutine cancels the run before it. finish cancels the
        // current run.
        val reentry = ReentryCoroutine(scope, lifetime, "process")
        val first = reentry.launch("first", "context") { awaitCancellation() }
        val second = reentry.launch("second", "context") { awaitCancellation() }
        withTimeout(5.seconds) { first.join() }
        assertTrue(first.isCancelled)
        assertTrue(second.isActive)
        reentry.finish()
        withTimeout(5.seconds) { second.join() }
        assertTrue(second.isCancelled)
    }

    @Test
    fun `a block that ends after a newer launch leaves the newer run alone`() = runBlocking {
        val reentry = ReentryCoroutine(scope, lifetime, "process")
        // The latches fix the order: the stale block is running when the newer launch starts, and
        // only then is it released. Its ending must not cancel the newer run.
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val stale = reentry.launch("stale", "context") { started.countDown(); release.await() }
        started.await()
        val newer = reentry.launch("newer", "context") { awaitCancellation() }
        release.countDown()
        withTimeout(5.seconds) { stale.join() }
        assertTrue(newer.isActive)
    }

    @Test
    fun `killScope waits for the running block, then cancels`() = runBlocking {
        val reentry = ReentryCoroutine(scope, lifetime, "process")
        var finished = false
        // killScope with no argument returns only after the 200 ms block has finished, so finished
        // is already true.
        reentry.launch("slow", "context") { delay(200); finished = true }
        reentry.killScope()
        assertTrue(finished)
        val stuck = reentry.launch("stuck", "context") { awaitCancellation() }
        // With a 100 ms limit, a block that never ends is cancelled.
        reentry.killScope(100.milliseconds)
        withTimeout(5.seconds) { stuck.join() }
        assertTrue(stuck.isCancelled)
    }

    @Test
    fun `a block that throws soft-kills the reentry coroutine`() = runBlocking {
        val reentry = ReentryCoroutine(scope, lifetime, "process")
        lateinit var scopeLifetime: Lifetime
        val job = reentry.launch("failing", "context") {
            // The block reads its run's lifetime from its own context, and throwing must end that
            // lifetime.
            scopeLifetime = coroutineContext[LifetimeCoroutineContext]!!.lifetime
            error("boom")
        }
        withTimeout(5.seconds) { job.join() }
        assertTrue(scopeLifetime.isNotAlive)
    }

    @Test
    fun `self recover flow gives values processed by flowSetup`() = runBlocking {
        // flowSetup maps each value to "v" plus the value, and take(2) ends the collection after
        // two.
        val flow = SelfRecoverFlow<Int, String>(scope, "recover", lifetime) { values, _, _ -> values.map { "v$it" } }
        val out = async(start = CoroutineStart.UNDISPATCHED) { flow.get().take(2).toList() }
        assertEquals(listOf("v1", "v2"), withTimeout(5.seconds) { flow.emit(1); flow.emit(2); out.await() })
    }

    @Test
    fun `a self recover flow made on an ended lifetime gives no values and no error`() = runBlocking {
        // The lifetime is ended before the flow is built, so get() yields a flow that completes
        // empty instead of hanging or throwing.
        lifetime.terminateIfAlive("end")
        val parent = CoroutineScope(Job())
        val flow = SelfRecoverFlow<Int, Int>(parent, "recover", lifetime) { values, _, _ -> values }
        assertEquals(emptyList(), flow.get().toList())
        parent.cancel()
    }

    @Test
    fun `subscriptions are shared per context and the oldest is reset first`() {
        val subscribed = mutableListOf<String>()
        // Up to two subscriptions are kept. The factory records every context it subscribes, so
        // the calls can be counted.
        val manager = SubscriptionManager<String, Int>(lifetime, "subscriptions", scope, maxSubscriptions = 2) { context, _, _ ->
            subscribed += context
            emptyFlow()
        }
        val a = manager.getOrSubscribe("a")
        // The same context gives the same flow. A reset without force leaves the id unchanged
        // here.
        assertSame(a, manager.getOrSubscribe("a"))
        val idA = manager.getId("a")
        manager.resetSubscription("a")
        assertEquals(idA, manager.getId("a"))
        manager.getOrSubscribe("b")
        // A third context goes over the cap of 2, so the oldest, "a", is dropped: its id changes,
        // a new flow is built, and the factory is called for "a" again.
        manager.getOrSubscribe("c")
        assertNotEquals(idA, manager.getId("a"))
        assertNotSame(a, manager.getOrSubscribe("a"))
        assertEquals(listOf("a", "b", "c", "a"), subscribed)
    }

    @Test
    fun `a context subscribed again right after a reset keeps its new subscription`() = runBlocking {
        // The flow emits a value every 10 ms without end.
        val manager = SubscriptionManager<String, Int>(lifetime, "subscriptions", scope) { _, _, _ ->
            flow { var i = 0; while (true) { emit(i++); delay(10) } }
        }
        // Each of the 30 rounds reads a value, resets, subscribes again at once and must get a
        // value within 2 s. The rounds repeat because a reset racing with a new subscription may
        // only rarely lose the new one.
        repeat(30) {
            manager.getOrSubscribe("k").first()
            manager.resetSubscription("k", "reader gone")
            val again = manager.getOrSubscribe("k")
            assertNotNull(withTimeoutOrNull(2.seconds) { again.first() }, "round $it")
            // force = true ends the subscription so the next round starts fresh.
            manager.resetSubscription("k", "round over", force = true)
        }
    }

    @Test
    fun `a dead subscription manager refuses new subscriptions`() {
        val manager = SubscriptionManager<String, Int>(lifetime, "subscriptions", scope) { _, _, _ -> emptyFlow() }
        // Once the lifetime ends, isAlive is false and getOrSubscribe throws
        // IllegalStateException.
        lifetime.terminateIfAlive("end")
        assertFalse(manager.isAlive())
        assertFailsWith<IllegalStateException> { manager.getOrSubscribe("a") }
    }

    @Test
    fun `parallel maps keep input order`() = runBlocking {
        val items = (1..20).toList()
        val expected = items.map { it * 2 }
        // The delay of 20 - it makes later items finish first, so the order of the result must
        // come from the input, not from completion. With chunkSize 3, the 20 items form 7 chunks,
        // six of 3 and one of 2.
        assertEquals(expected, items.mapParallel(Dispatchers.Default) { delay(20L - it); it * 2 })
        assertEquals(expected, items.chunkedMapParallel(Dispatchers.Default, chunkSize = 3) { delay(20L - it); it * 2 })
    }
}
