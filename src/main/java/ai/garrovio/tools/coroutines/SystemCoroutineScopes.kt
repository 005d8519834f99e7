package ai.garrovio.tools.coroutines

import kotlinx.coroutines.CoroutineScope

/**
 * If the context holds no Job, CoroutineScope adds a plain one, and then one failed child cancels
 * every coroutine in that scope.
 */
val AppShortTermTaskCoroutineScope = CoroutineScope(APP_DISPATCHERS_SHORT_TERM_TASK)

val AppSystemNetworkCallCoroutineScope = CoroutineScope(APP_DISPATCHERS_DELAYED_RESULT_TASK)

val AppSystemCPUIntensiveCoroutineScope = CoroutineScope(APP_DISPATCHERS_CPU_INTENSIVE)
