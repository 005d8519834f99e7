/*
 * Builds coroutine scopes from a dispatcher, an optional lifetime-bound context, a logging
 * exception handler and a coroutine name. The supervisor variant starts from the default builder's
 * context and then adds a SupervisorJob and, when one is given, a crash handler. In a context sum,
 * a later element replaces an earlier one with the same key, so these additions override what the
 * default builder put in.
 */
package ai.garrovio.tools.coroutines

import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeCoroutineContext
import ai.garrovio.tools.lifetime.isAlive
import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Fallback used when the caller's lifetime is no longer alive; a nested lifetime is then created
 * from it instead.
 */
private val eternalScopeLifetime: Lifetime = Lifetime.eternal

public fun buildAppDefaultCoroutineScope(
	name: String,
	logger: KLogger,
	lifetime: Lifetime? = null,
	dispatcher: CoroutineDispatcher,
	onTermination: (() -> Any)? = null
): CoroutineScope {
	// A null lifetime contributes an empty context, so the scope then carries no lifetime element
	// at all.
	val context: CoroutineContext = dispatcher + (lifetime?.let {
		val coroutineScopeLifetime =
			if (lifetime.isAlive) {
				lifetime
			} else {
				logger.warn {
					"Provided lifetime is not alive, creating app default CoroutineScope($name) with eternal lifetime for consistency"
				}
				eternalScopeLifetime
			}

		LifetimeCoroutineContext(
			name,
			logger,
			lifetime = coroutineScopeLifetime.createNested(),
			onTermination
		)
	} ?: EmptyCoroutineContext) + LoggingCoroutineExceptionHandler(
		logger
	) + CoroutineName(name)

	// CoroutineScope adds a plain Job when the context holds none, so a failing child then cancels
	// the whole scope.
	return CoroutineScope(context)
}

/**
 * SupervisorJob is added last, so it replaces any Job in the default context and child failures do
 * not cancel siblings. A failing child is logged, then [customCrashHandler] runs.
 */
public fun buildAppSupervisorCoroutineScope(
	name: String,
	logger: KLogger,
	lifetime: Lifetime? = null,
	dispatcher: CoroutineDispatcher,
	onTermination: (() -> Unit)? = null,
	parentJob: Job? = null,
	customCrashHandler: (() -> Unit)? = null
): CoroutineScope = buildAppDefaultCoroutineScope(
	name,
	logger,
	lifetime,
	dispatcher,
	onTermination
) +
		SupervisorJob(parentJob) +
		(customCrashHandler?.let { crashHandler ->
			CoroutineExceptionHandler { context, exception ->
				LoggingCoroutineExceptionHandler(logger).handleException(context, exception)
				// The crash handler runs only after the failure is logged; without one, the
				// logging handler from the default builder stays in place.
				crashHandler()
			}
		} ?: EmptyCoroutineContext)
