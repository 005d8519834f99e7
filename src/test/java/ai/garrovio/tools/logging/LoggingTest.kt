/*
 * Tests the logging helpers: call ids, performanceLog and its warn threshold, ping retries on
 * virtual time, SentryReporter spans tracked through currentSpan, and catch, which logs and
 * swallows any throwable. Sentry is initialized once, before the tests, with every trace sampled
 * so that spans are actually created.
 */
package ai.garrovio.tools.logging

import ai.garrovio.tools.logging.utils.catch
import io.github.oshai.kotlinlogging.KotlinLogging
import io.sentry.ISpan
import io.sentry.SpanStatus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.BeforeAll
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LoggingTest {
    private val logger = KotlinLogging.logger {}

    companion object {
        @BeforeAll
        @JvmStatic
        fun initializeSentry() = SentryReporter.initializeSentry { options ->
            options.dsn = "http://key@localhost:9/1"
            options.tracesSampleRate = 1.0
        }
    }

    @Test
    fun `call ids are a prefix and five characters`() {
        // The prefix is followed by five lowercase letters or digits, and the default prefix is
        // "http-".
        assertTrue(Regex("sub-[a-z0-9]{5}").matches(generateCallId("sub-")))
        assertTrue(Regex("http-[a-z0-9]{5}").matches(generateCallId()))
    }

    @Test
    fun `performance log returns the value and warns over the threshold`() {
        var messages = 0
        val message = { _: Duration -> messages++; "took" }
        // The message lambda runs only when the warning fires. One hour is never reached, so it
        // does not run here, while a threshold of minus infinity is always exceeded, so it runs
        // once even though the block returns null.
        assertEquals(3, logger.performanceLog(message, warnThreshold = 1.hours) { 3 })
        assertEquals(0, messages)
        assertNull(logger.performanceLog(message, warnThreshold = -Duration.INFINITE) { null })
        assertEquals(1, messages)
        assertEquals(4, runBlocking { logger.performanceLogSuspend { 4 } })
    }

    @Test
    fun `ping stops at the first success`() = runTest {
        var calls = 0
        // The block fails twice and succeeds on the third call, after which ping stops calling it.
        logger.ping("service") { if (++calls < 3) error("down") }
        assertEquals(3, calls)
    }

    @Test
    fun `ping returns after five failures without throwing`() = runTest {
        var calls = 0
        // After five failed calls ping returns without throwing, and the virtual clock has moved
        // 31 000 ms.
        logger.ping("service") { calls++; error("down") }
        assertEquals(5, calls)
        assertEquals(31_000, currentTime)
    }

    @Test
    fun `nested spans become children of the current one`() {
        // The receiver of the transaction body is the transaction. Inside localSpan the child's
        // parent is that transaction, currentSpan holds the innermost span, and each exit restores
        // the previous span, leaving null outside.
        SentryReporter.transaction("transaction", "operation") {
            val transaction = this
            SentryReporter.localSpan("child", "description") {
                assertEquals(transaction.spanContext.spanId, spanContext.parentSpanId)
                assertSame(this, SentryReporter.currentSpan.get())
            }
            assertSame(transaction, SentryReporter.currentSpan.get())
        }
        assertNull(SentryReporter.currentSpan.get())
    }

    @Test
    fun `a throwing body marks the span and rethrows`() {
        // The span is captured from the receiver so it can be checked after the exception: it is
        // marked INTERNAL_ERROR and finished.
        var span: ISpan? = null
        assertFailsWith<IllegalStateException> {
            SentryReporter.localSpan("operation", "description") { span = this; error("boom") }
        }
        assertEquals(SpanStatus.INTERNAL_ERROR, span!!.status)
        assertTrue(span!!.isFinished)
    }

    @Test
    fun `localSpan names the caller's own method`() {
        SentryReporter.transaction("transaction", "operation") {
            // Given only a description, localSpan names its operation after the calling method,
            // here the class name plus ".spanName". That is why spanName is a separate method.
            assertEquals("${LoggingTest::class.java.name}.spanName", spanName())
        }
    }

    private fun spanName() = SentryReporter.localSpan("description") { operation }

    @Test
    fun `catch logs and swallows any throwable`() {
        var comments = 0
        // An Error, not only an Exception, is swallowed too. The comment lambda runs only when the
        // block fails, so two calls give a count of 1.
        logger.catch { throw Error("fatal") }
        logger.catch({ comments++; "comment" }) { throw IllegalStateException("failed") }
        logger.catch({ comments++; "comment" }) { }
        assertEquals(1, comments)
    }
}
