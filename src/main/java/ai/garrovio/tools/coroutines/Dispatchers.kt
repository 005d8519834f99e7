/*
 * Provides the app's coroutine dispatchers through getters over mutable backing fields, so every
 * read returns the current choice. By default, CPU work goes to Dispatchers.Default and the other
 * three roles go to Dispatchers.IO. A single test switch rewires all four at once.
 */
package ai.garrovio.tools.coroutines

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Each dispatched task runs on a new virtual thread; the executor is created once, when this
 * file's top-level state initializes.
 */
private val LoomDispatcher: ExecutorCoroutineDispatcher = Executors.newVirtualThreadPerTaskExecutor().asCoroutineDispatcher()
private var _appCpuIntensive: CoroutineDispatcher = Dispatchers.Default
private var _appIOSubscription: CoroutineDispatcher = Dispatchers.IO
private var _appShortTermTask: CoroutineDispatcher = Dispatchers.IO
private var _appDelayedResultTask: CoroutineDispatcher = Dispatchers.IO

/**
 * Unconfined starts work in the calling thread, and this value is fixed, unlike the four
 * switchable ones below.
 */
public val APP_DISPATCHERS_ANY_THREAD: CoroutineDispatcher = Dispatchers.Unconfined
public val Dispatchers.Loom: CoroutineDispatcher get() = LoomDispatcher
public val APP_DISPATCHERS_CPU_INTENSIVE: CoroutineDispatcher get() = _appCpuIntensive
public val APP_DISPATCHERS_IO_SUBSCRIPTION: CoroutineDispatcher get() = _appIOSubscription
public val APP_DISPATCHERS_SHORT_TERM_TASK: CoroutineDispatcher get() = _appShortTermTask
public val APP_DISPATCHERS_DELAYED_RESULT_TASK: CoroutineDispatcher get() = _appDelayedResultTask

/** Test-only. Toggles PROD → Unconfined for all 4 dispatchers. */
public fun dispatchersTestMode() {
	// Code that stored a dispatcher before this call keeps the old one; only later getter reads
	// see Unconfined.
	_appCpuIntensive = Dispatchers.Unconfined
	_appShortTermTask = Dispatchers.Unconfined
	_appDelayedResultTask = Dispatchers.Unconfined
	_appIOSubscription = Dispatchers.Unconfined
}
