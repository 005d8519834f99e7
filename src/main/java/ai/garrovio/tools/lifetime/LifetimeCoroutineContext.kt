package ai.garrovio.tools.lifetime

import io.github.oshai.kotlinlogging.KLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carries the name and the nested lifetime of an app coroutine scope, so code in the scope can find
 * them with `coroutineContext[LifetimeCoroutineContext]`. When [lifetime] ends, [onTermination] runs.
 */
class LifetimeCoroutineContext(
    val name: String,
    logger: KLogger,
    val lifetime: LifetimeDefinition,
    onTermination: (() -> Any)? = null,
) : AbstractCoroutineContextElement(Key) {
    init {
        // This is registered when the context is built. If the lifetime has already ended, the
        // action is dropped and onTermination never runs.
        lifetime.onTerminationIfAlive {
            logger.debug { "Lifetime of CoroutineScope($name) terminated" }
            onTermination?.invoke()
        }
    }

    companion object Key : CoroutineContext.Key<LifetimeCoroutineContext>
}
