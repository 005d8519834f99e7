package ai.garrovio.tools.lifetime

import ai.garrovio.tools.logging.utils.catch
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * A span of time that ends once. Actions registered while it is alive run when it ends, the latest
 * first; nested lifetimes end with it. Only a [LifetimeDefinition] can end it.
 */
open class Lifetime internal constructor() {
    private val actions = ArrayList<() -> Unit>()

    /**
     * Volatile because isAlive and isNotAlive read status outside the lock, possibly from other
     * threads.
     */
    @Volatile
    var status: LifetimeStatus = LifetimeStatus.Alive
        private set

    val isAlive: Boolean get() = status == LifetimeStatus.Alive

    val isNotAlive: Boolean get() = !isAlive

    /**
     * Returns false, and drops [action], when this lifetime is no longer alive.
     */
    fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
        if (isAlive) actions.add(action)
        isAlive
    }

    /**
     * The nested lifetime ends with this one; nested in a dead lifetime, it is born terminated.
     */
    fun createNested(): LifetimeDefinition {
        val nested = LifetimeDefinition()
        val terminateNested: () -> Unit = { nested.terminateIfAlive("Parent lifetime terminated") }
        if (onTerminationIfAlive(terminateNested)) {
            // A nested lifetime that ends first no longer needs to be ended by this one.
            nested.onTerminationIfAlive { synchronized(actions) { actions.remove(terminateNested) } }
        } else {
            nested.terminateIfAlive("Parent lifetime is not alive")
        }
        return nested
    }

    protected fun terminate(message: String): Boolean {
        val toRun = synchronized(actions) {
            // Status changes under the same lock that guards registration, so an action added at
            // the same time is either in the snapshot or refused. A second call returns false
            // here.
            if (!isAlive) return false
            status = LifetimeStatus.Canceled
            // The list is emptied, so no action can run twice.
            actions.toList().also { actions.clear() }
        }
        logger.debug { "Terminate lifetime: $message" }
        status = LifetimeStatus.Terminating
        // Actions run latest first and outside the lock. logger.catch keeps one throwing action
        // from stopping the rest.
        toRun.asReversed().forEach { action -> logger.catch { action() } }
        status = LifetimeStatus.Terminated
        return true
    }

    companion object {
        private val logger: KLogger = KotlinLogging.logger { }

        /**
         * Never ends: nothing holds its definition.
         */
        val eternal: Lifetime = Lifetime()
    }
}

/**
 * A [Lifetime] that its owner can end.
 */
class LifetimeDefinition internal constructor() : Lifetime() {
    /**
     * Returns false when the lifetime had already ended.
     */
    fun terminateIfAlive(message: String): Boolean = terminate(message)
}

fun isAlive(lifetime: Lifetime): Boolean = lifetime.isAlive

fun isNotAlive(lifetime: Lifetime): Boolean = lifetime.isNotAlive

@JvmName("isNotAliveCall")
fun Lifetime.isNotAlive(): Boolean = isNotAlive

fun onTerminationIfAlive(lifetime: Lifetime, action: () -> Unit): Boolean = lifetime.onTerminationIfAlive(action)
