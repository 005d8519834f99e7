package ai.garrovio.tools.coroutines

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Starts one virtual thread per task; the executor is created once and never closed here.
 */
private val LoomDispatcher: ExecutorCoroutineDispatcher = Executors.newVirtualThreadPerTaskExecutor().asCoroutineDispatcher()
/**
 * Held in vars so dispatchersTestMode can swap them; the public getters read the current value on
 * each access.
 */
private var _appCpuIntesive: CoroutineDispatcher = Dispatchers.Default
private var _appIOSubsrciption: CoroutineDispatcher = Dispatchers.IO
private var _appShortTermTask: CoroutineDispatcher = Dispatchers.IO
private var _appDelayedTermTask: CoroutineDispatcher = Dispatchers.IO

/**
 * Unconfined runs on whichever thread resumes the coroutine, with no thread switch.
 */
public val APP_DISPATCHERS_ANY_THREAD: CoroutineDispatcher = Dispatchers.Unconfined
public val Dispatchers.Loom: CoroutineDispatcher get() = LoomDispatcher
public val APP_DISPATCHERS_CPU_INTENSIVE: CoroutineDispatcher get() = _appCpuIntesive
public val APP_DISPATCHERS_IO_SUBSCRIPTION: CoroutineDispatcher get() = _appIOSubsrciption
public val APP_DISPATCHERS_SHORT_TERM_TASK: CoroutineDispatcher get() = _appShortTermTask
public val APP_DISPATCHERS_DELAYED_RESULT_TASK: CoroutineDispatcher get() = _appDelayedTermTask

/** Test-only. Toggles PROD → Unconfined for all 4 dispatchers. */
public fun dispatchersTestMode() {
	// Not synchronized; call before any scope reads these dispatchers, or earlier readers keep the
	// production ones.
	_appCpuIntesive = Dispatchers.Unconfined
	_appShortTermTask = Dispatchers.Unconfined
	_appDelayedTermTask = Dispatchers.Unconfined
	_appIOSubsrciption = Dispatchers.Unconfined
}
