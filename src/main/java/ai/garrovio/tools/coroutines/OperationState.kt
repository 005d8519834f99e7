/*
 * Tracks an asynchronous operation as a serializable state holding a progress percentage, a
 * finished flag, an optional value and an optional error. The flow extensions wait for the one
 * finished state and unwrap its result, which throws if that state carries an error.
 */
package ai.garrovio.tools.coroutines

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.single
import kotlinx.serialization.Serializable

@Serializable
data class OperationState<T> (
    val progressPercentage: Int,
    val finished: Boolean,
    val value: T?,
    val errorMessage: String? = null,
) {
    companion object {
        fun <T> progress(progressPercentage: Int) = OperationState<T>(progressPercentage, false, null, null)
        fun <T> error(progressPercentage: Int, errorMessage: String) = OperationState<T>(progressPercentage, true, null, errorMessage)
        /**
         * Sets progress to 100, as if the operation had run to its end.
         */
        fun <T> error(errorMessage: String) = error<T>(100, errorMessage)
        fun <T> finish(result: T) = OperationState<T>(100, true, result, null)
    }

    val finishedOk = finished && errorMessage == null
    val isProgress = !finished && errorMessage == null

    /**
     * Returns null while the operation is still running, and throws a RuntimeException with the
     * message for a finished error.
     */
    val result: T?
        get() {
            if (finished) {
                if (errorMessage == null) return value
                throw RuntimeException(errorMessage)
            }
            return null
        }
}

// Waits for the operation to become finished. Exactly one finished state must be emitted (`single()`).
suspend fun <T> Flow<OperationState<T>>.getNullable(): T? = filter { it.finished }.single().result

/**
 * Throws IllegalArgumentException when the operation finishes without error but with a null value.
 */
suspend fun <T> Flow<OperationState<T>>.get(): T = requireNotNull(getNullable())

suspend fun <T> Flow<OperationState<T>>.wait() {
    getNullable()
}

/**
 * Keeps progress, the finished flag and any error, and calls action only when value is non-null.
 */
fun <T, R> OperationState<T>.map(action: (T) -> R): OperationState<R> {
    return OperationState(
        progressPercentage, finished,
        value?.let { action(it) },
        errorMessage
    )
}
