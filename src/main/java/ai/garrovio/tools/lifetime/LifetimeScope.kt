package ai.garrovio.tools.lifetime

import ai.garrovio.tools.logging.utils.catch
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.locks.ReentrantLock
import org.kodein.di.bindings.Scope
import org.kodein.di.bindings.ScopeRegistry
import org.kodein.di.bindings.StandardScopeRegistry

/**
 * Kodein scope that gives each context id its own registry and a lifetime nested in [lifetime].
 *
 * Closing an id terminates its lifetime and clears its registry.
 */
internal class LifetimeScope<T>(
    private val lifetime: Lifetime,
) : Scope<ScopeContext<T>> {
    /**
     * Registries and lifetimes are keyed by the same context id; an id is present in both maps or
     * in neither while under [lock].
     */
    private val mapRegistry = HashMap<T, ScopeRegistry>()
    private val lifetimes = HashMap<T, LifetimeDefinition>()
    private val lock = ReentrantLock()
    private val synchronizedScopeLock = ReentrantLock()

    override fun getRegistry(context: ScopeContext<T>): ScopeRegistry {
        lock.lock()
        try {
            // The first lookup for an id creates its registry and a lifetime nested in [lifetime];
            // later lookups return the same registry.
            return mapRegistry[context.id] ?: run {
                logger.debug { "Create new lifetime for $context" }
                val scopeRegistry = StandardScopeRegistry()
                mapRegistry[context.id] = scopeRegistry
                lifetimes[context.id] = lifetime.createNested()

                scopeRegistry
            }
        } finally {
            lock.unlock()
        }
    }

    fun close(id: T) {
        lock.lock()
        var lifetime: LifetimeDefinition? = null
        val scopeRegistry = try {
            logger.debug { "Close lifetime($id)" }
            val result = mapRegistry[id]
            if (result != null) {
                mapRegistry.remove(id)
            } else {
                logger.debug { "Close lifetime($id), is already closed" }
            }
            // The lifetime leaves with its registry under [lock], so a getRegistry for the same id
            // right after this keeps the new lifetime it creates.
            lifetime = lifetimes.remove(id)

            result
        } finally {
            lock.unlock()
        }
        // Runs after [lock] is released, so termination callbacks and registry clearing happen
        // outside the registry lock.
        lifetime?.terminateIfAlive("Close lifetime($id) normally")
        // A second close of the same id finds nothing and does no further work.
        scopeRegistry?.clear()
    }

    fun closeAll() {
        lock.lock()
        try {
            logger.debug { "Close All container Lifetimes" }

            // Each clear and terminate is wrapped in logger.catch, so one failure doesn't stop the
            // remaining entries from being closed.
            mapRegistry.forEach { (_, scope) ->
                logger.catch { scope.clear() }
            }
            lifetimes.forEach { (_, lifetime) ->
                logger.catch { lifetime.terminateIfAlive("Close all lifetimes") }
            }

            lifetimes.clear()
            mapRegistry.clear()
        } finally {
            lock.unlock()
        }
    }

    fun getLifetimeDefinition(id: T): LifetimeDefinition {
        return requireNotNull(lifetimes[id]) {
            "Required Lifetime definition $id was not found"
        }
    }

    fun addOnTermination(id: T, onTermination: () -> Unit) {
        // Ids without a lifetime, closed ones included, are ignored silently.
        val lt = lifetimes[id] ?: return
        if (isAlive(lt)) {
            lt.onTerminationIfAlive(onTermination)
        }
    }

    /**
     * Runs [block] while holding a lock reserved for clients of this scope,
     * separate from the lock that guards the registries.
     */
    fun <R> synchronized(reason: String, block: () -> R): R {
        logger.debug { "Synchronizing on lifetime scope started: $reason" }
        // The lock is reentrant, so nested calls on the same thread don't deadlock.
        synchronizedScopeLock.lock()
        val result = try {
            block()
        } finally {
            synchronizedScopeLock.unlock()
        }
        logger.debug { "Synchronizing on lifetime scope finished: $reason" }
        return result
    }

    companion object {
        internal val logger: KLogger = KotlinLogging.logger { }
    }
}
