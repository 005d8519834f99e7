/*
 * Runs coroutine work under a time limit, blocking the calling thread in every function except
 * emitWithTimeoutAndLog, which suspends instead. Each blocking variant goes through runBlockingK
 * and wraps its block in withTimeout, with SubscriptionManagerConfig.defaultSubscriptionTimeout as
 * the default limit. The two emit functions log the start and the finish, and turn a timeout into
 * an IllegalStateException. The other functions let TimeoutCancellationException escape to the
 * caller.
 */
package ai.garrovio.tools.multithread

import io.github.oshai.kotlinlogging.KLogger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Runs [block] to its result on the calling thread, in [context] if one is given.
 */
public fun <T> runBlockingK(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T =
    runBlocking(context, block)

// Double-checked: the check runs once before taking the lock and again while holding it.
public inline fun <T> runBlockingWithSynchronizedCheck(
    lock: Any,
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    crossinline check: () -> Boolean,
    crossinline block: suspend CoroutineScope.() -> T,
) {
    if (check()) {
        synchronized(lock) {
            if (check()) {
                // The block's result is dropped, so this function returns Unit. If the block runs
                // past the limit, the timeout exception leaves the synchronized section and
                // releases the lock.
                runBlockingK { withTimeout(timeout) { block() } }
            }
        }
    }
}

public inline fun <T> runBlockingWithTimeout(
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    crossinline block: suspend CoroutineScope.() -> T,
): T = runBlockingK { withTimeout(timeout) { block() } }

public inline fun <T> runBlockingWithTimeout(
    context: CoroutineContext,
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    crossinline block: suspend CoroutineScope.() -> T,
): T = runBlockingK(context) { withTimeout(timeout) { block() } }

public inline fun <T> runBlockingWithTimeoutAndClose(
    dispatcher: ExecutorCoroutineDispatcher,
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    crossinline block: suspend CoroutineScope.() -> T,
): T =
    try {
        // Passing the dispatcher as the context runs the block on its threads while the caller
        // waits.
        runBlockingK(dispatcher) { withTimeout(timeout) { block() } }
    } finally {
        // The dispatcher is closed whether the block succeeds, times out or throws.
        dispatcher.close()
    }

public inline fun <T> emitWithRunBlockingTimeoutAndLog(
    logger: KLogger,
    crossinline logText: () -> String,
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    crossinline block: suspend CoroutineScope.() -> T,
): T {
    // Lazy means logText runs at most once, and only when a log message that uses it is actually
    // built.
    val text by lazy { logText() }
    logger.debug { "Start to emit with timeout($timeout): $text" }
    return try {
        runBlockingK { withTimeout(timeout) { block() } }
    } catch (e: TimeoutCancellationException) {
        logger.error { "Error in emit with timeout($timeout): $text, error = ${e.message}" }
        // error() throws IllegalStateException with the timeout's message. Other exceptions from
        // the block skip this catch and are not logged.
        error(e.message ?: "Error in emit with timeout($timeout): $text")
    }
        .also {
            // Runs only after the block returns a value, so a timeout or failure never logs
            // "Finish".
            logger.debug { "Finish to emit with timeout($timeout): $text" }
        }
}

public suspend inline fun <T> emitWithTimeoutAndLog(
    logger: KLogger,
    crossinline logText: () -> String,
    timeout: Duration = SubscriptionManagerConfig.defaultSubscriptionTimeout,
    noinline block: suspend CoroutineScope.() -> T,
): T {
    val text by lazy { logText() }
    logger.debug { "Start to emit with timeout($timeout): $text" }
    return try {
        // The block is noinline because it is passed on as a value to withTimeout rather than
        // called inline.
        withTimeout(timeout, block)
    } catch (e: TimeoutCancellationException) {
        logger.error { "Error in emit with timeout($timeout): $text, error = ${e.message}" }
        error(e.message ?: "Error in emit with timeout($timeout): $text")
    }
        .also {
            logger.debug { "Finish to emit with timeout($timeout): $text" }
        }
}
