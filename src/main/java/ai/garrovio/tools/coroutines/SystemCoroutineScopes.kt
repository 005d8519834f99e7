package ai.garrovio.tools.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Each scope holds a SupervisorJob, so one failed child does not cancel the other coroutines in
 * that scope, nor those launched later.
 */
val AppShortTermTaskCoroutineScope = CoroutineScope(APP_DISPATCHERS_SHORT_TERM_TASK + SupervisorJob())

val AppSystemNetworkCallCoroutineScope = CoroutineScope(APP_DISPATCHERS_DELAYED_RESULT_TASK + SupervisorJob())

val AppSystemCPUIntensiveCoroutineScope = CoroutineScope(APP_DISPATCHERS_CPU_INTENSIVE + SupervisorJob())
