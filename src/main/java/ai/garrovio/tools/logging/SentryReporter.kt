/*
 * Wraps code in Sentry transactions and spans, tracking the active span per thread so nested calls
 * become children. transaction always starts a new transaction, while localSpan attaches to the
 * thread's open span if there is one. Both delegate to runSpan, which installs the span, runs the
 * body, reports exceptions, then restores the previous span and finishes. coroutineContextElement
 * carries the span across coroutine thread switches.
 */
package ai.garrovio.tools.logging

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Sentry
import io.sentry.SentryOptions
import io.sentry.SpanStatus
import io.sentry.kotlin.SentryContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement
import kotlin.coroutines.CoroutineContext

object SentryReporter {
    val logger: KLogger = KotlinLogging.logger {}

    fun initializeSentry(cb: (SentryOptions) -> Unit) {
        Sentry.init(cb, true)
    }

    /**
     * Holds the span that new localSpan calls attach to on this thread; runSpan sets it and puts
     * back the old value.
     */
    var currentSpan = ThreadLocal<ISpan?>()

    private val sentryContext = SentryContext()

    /**
     * Coroutine context element that carries the given span as the current span.
     */
    fun coroutineContextElement(span: ISpan?): ThreadContextElement<ISpan?> = currentSpan.asContextElement(span)

    @Suppress("unused")
    fun coroutineContextElement(): CoroutineContext = sentryContext.plus(coroutineContextElement(currentSpan.get()))

    inline fun <S : ISpan, T> runSpan(type: String, span: S, body: (S) -> T): T {
        val name = (span as? ITransaction)?.name ?: span.description
        logger.debug { "Start $type ${span.operation} | $name" }

        // Saving the previous span lets nested spans unwind, so after an inner span ends the outer
        // one is current again.
        val prev = currentSpan.get()
        currentSpan.set(span)

        try {
            return body(span)
        } catch (e: Exception) {
            span.apply {
                throwable = e
                status = SpanStatus.INTERNAL_ERROR
            }
            Sentry.captureException(e)
            throw e
        } finally {
            logger.debug { "End $type ${span.operation} | $name" }
            currentSpan.set(prev)
            span.finish()
        }
    }

    inline fun <T> transaction(name: String, operationId: String, body: ITransaction.() -> T): T {
        val transaction = Sentry.startTransaction(name, operationId)
        return runSpan("transaction", transaction, body)
    }

    inline fun <T> localSpan(operationName: String, description: String, body: ISpan.() -> T): T {
        var current = currentSpan.get()
        // A finished span is dropped so the new span does not become its child; a new transaction
        // starts instead.
        if (current?.isFinished == true) {
            logger.debug { "Sentry span was finished, $current ($description)" }
            current = null
        }

        val span = current?.startChild(operationName, description)
            ?: Sentry.startTransaction(operationName, description)

        return runSpan("span", span, body)
    }

    inline fun <T> localSpan(description: String = "", body: ISpan.() -> T): T {
        // Works because the function is inline: frame 0 is already the caller's own method, not
        // this helper. Passing a lambda does not change which frame that is.
        val caller = Throwable().stackTrace[0]
        // Builds the operation name from the caller's class and method, for example "Foo.bar".
        val classAndMethod = caller.className + "." + caller.methodName
        return localSpan(classAndMethod, description, body)
    }

}
