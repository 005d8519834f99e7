/*
 * Wraps SelfRecoverFlow so that each emitted value is debounced by a delay computed from the value
 * before it, and only then reaches the caller's flowSetup. Values enter through emit and results
 * are read through get, and both are delegated to the inner flow. cancel stops the parent scope's
 * own job, not a child of it.
 */
package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.zipWithNext
import ai.garrovio.tools.lifetime.Lifetime

import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job

class DebounceFlow<T: Any, R: Any>(
    parentCoroutineScope: CoroutineScope,
    private val name: String,
    lifetime: Lifetime,
    private val debounceCriteria: (prev: T, current: T) -> Duration,
    private val flowSetup: (Flow<T>, String, (Throwable) -> String) -> Flow<R>,
) {
    private val coroutineScope = parentCoroutineScope
    private val debounceFlow = SelfRecoverFlow<T, R>(
        parentCoroutineScope = coroutineScope,
        name = name,
        lifetime = lifetime,
        flowSetup = { flow, name, errorMessage -> flowSetup(setupFlowDebounce(flow), name, errorMessage) }
    )

    private fun setupFlowDebounce(flow: Flow<T>): Flow<T> {
        // zipWithNext pairs the first value with a null previous item; that pair is dropped, so the
        // first value alone never reaches flowSetup and every later pair has its previous item.
        return flow.zipWithNext()
            .drop(1)
            .debounce { (prev, current) -> debounceCriteria(prev!!, current) }
            .map { (_, current) -> current }
    }

    suspend fun emit(data: T) {
        debounceFlow.emit(data)
    }

    fun cancel(){
        // coroutineScope is the parent scope itself, so sibling coroutines in it are cancelled
        // too.
        coroutineScope.coroutineContext.job.cancel(CancellationException("DebounceFlow was cancelled"))
    }

    suspend fun get() = debounceFlow.get()
}
