package ai.garrovio.tools.coroutines

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.single

// Waits for the operation to become finished. Exactly one finished state must be emitted (`single()`).
suspend fun <T> Flow<OperationState<T>>.getNullable(): T? = filter { it.finished }.single().result

/**
 * Throws when the finished state carries a null result, so a null value cannot be told apart from
 * an absent one here.
 */
suspend fun <T> Flow<OperationState<T>>.get(): T = requireNotNull(getNullable())

suspend fun <T> Flow<OperationState<T>>.wait() {
    getNullable()
}

/**
 * Keeps progress, finished flag and error; action runs only on a non-null value, a null value
 * stays null.
 */
fun <T, R> OperationState<T>.map(action: (T) -> R): OperationState<R> {
    return OperationState(
        progressPercentage, finished,
        value?.let { action(it) },
        errorMessage
    )
}
