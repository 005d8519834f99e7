/*
 * Flow operators that log failures through a KLogger, plus two small helpers. The per-item
 * operators catch each item's failure so only that item is lost, but rethrow cancellation so
 * cancelling still stops the flow. launchInWithLogException chains a completion log and
 * logExceptions, then launches the flow in the given scope.
 */
package ai.garrovio.tools.coroutines

import ai.garrovio.tools.logging.utils.logCancellationException
import io.github.oshai.kotlinlogging.KLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform

fun <T> Flow<T>.logExceptions(
    logger: KLogger,
    coroutineName: String? = null,
    message: ((Throwable) -> String)? = null,
): Flow<T> {
    // catch only sees failures from upstream operators, not from downstream collectors, and emits
    // nothing after logging, so the flow then ends without that exception.
    return catch { e: Throwable ->
        val name = coroutineName ?: "GarrovioCoroutine"
        logger.logCancellationException(e, { "Catch cancellation exception in $name: ${e.message}" }) {
            "$name: ${message?.invoke(e) ?: "Exception in kotlin flow: ${e.message}"}"
        }
    }
}

fun <TInputData, TOutputData> Flow<TInputData>.mapWithTryCatch(
    logger: KLogger,
    errorMessage: (coroutineName: String, e: Throwable) -> String = { c, e -> e.message ?: "$c: Exception in kotlin flow map" },
    action: suspend (value: TInputData) -> TOutputData?
): Flow<TOutputData> = this.run {
    // mapNotNull drops an item both when the action fails and when it returns null.
    mapNotNull { value: TInputData ->
        try {
            action(value)
        } catch (e: Throwable) {
            // The cause check also catches a failure that merely wraps a cancellation; rethrowing
            // lets the coroutine stop instead of swallowing its cancellation.
            if ((e is CancellationException) || (e.cause is CancellationException)) {
                logger.info { "Flow map $this was cancelled" }
                throw e
            }
            // The name comes from the collecting coroutine's context, falling back to "Coroutine"
            // when none is set.
            val coroutineName = currentCoroutineContext()[CoroutineName]?.name ?: "Coroutine"
            logger.error(e) { errorMessage(coroutineName, e) }
            null
        }
    }
}

fun <T> Flow<T>.onEachWithTryCatch(
    logger: KLogger,
    errorMessage: (e: Throwable) -> String = { e -> e.message ?: "Exception in kotlin flow onEach" },
    action: suspend (value: T) -> Unit
): Flow<T> = this.run {
    // A failing action drops only that item, and later items, null ones too, still pass through
    // unchanged.
    transform { value: T ->
        try {
            // Only the action is inside try, and emit sits after it, so exceptions from downstream
            // collectors are not logged here but propagate.
            action(value)
        } catch (e: Throwable) {
            if ((e is CancellationException) || (e.cause is CancellationException)) {
                logger.debug { "Flow onEach $this was cancelled" }
                throw e
            }
            logger.error(e) { errorMessage(e) }
            return@transform
        }
        emit(value)
    }
}


fun <T> Flow<T>.launchInWithLogException(
    coroutineScope: CoroutineScope,
    logger: KLogger,
    name: String = coroutineScope.coroutineContext[CoroutineName]?.name ?: "Subscription",
    skipCompletionLog: Boolean = false,
    message: ((Throwable) -> String)? = { e -> "Error in $name: ${e.message}" },
    ): Job = this.run {
    // onCompletion sits upstream of logExceptions, so it sees the original exception before catch
    // swallows it, and both log. skipCompletionLog silences only the completion log, not the error
    // log.
    cancellable()
        .onCompletion { e: Throwable? ->
            if (skipCompletionLog) return@onCompletion

            if (e == null) {
                logger.debug { "$name flow has been completed normally" }
            } else {
                logger.logCancellationException(
                    e,
                    { "$name flow has been canceled successfully ${e.message?.let { "with message: $it" } ?: ""}" }
                ) {
                    "$name flow coroutine scope has closed abnormal: ${e.message}"
                }
            }
        }.logExceptions(
            logger,
            coroutineName = name,
            message = message
        ).launchIn(coroutineScope)
}

// Emits pairs of the previous and the current item;
// the first pair holds null as the previous item
fun <T> Flow<T>.zipWithNext(): Flow<Pair<T?,T>> {
    return flow {
        // Each collection gets its own state, so 1, 2, 3 yields (null, 1), (1, 2), (2, 3). For
        // nullable T, a null previous item looks like the first pair.
        var previousItemRef: T? = null
        collect { value ->
            emit(previousItemRef to value)
            previousItemRef = value
        }
    }
}

fun <T> Flow<T>.onEachIfEnabled(isEnabled: Boolean, action: suspend (value: T) -> Unit): Flow<T> {
    // The flag is read once when the chain is built, not for each item.
    return if (isEnabled) onEach(action) else this
}
