/*
 * Runs a caller-built flow pipeline that can be rebuilt after it fails. Input values go into a
 * Channel, flowSetup turns that channel's flow into an output flow, and the output is shared
 * eagerly in a child supervisor scope that also runs a collecting job. emit and get check whether
 * the lifetime, parent scope, child scope and job are all still active, and rebuild the whole set
 * under a mutex when they are not. A rebuild closes the old channel and cancels the old scope and
 * job. Termination of the lifetime or completion of the parent job cancels the current scope.
 */
package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_CPU_INTENSIVE
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.coroutines.launchInWithLogException
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.tools.lifetime.isNotAlive
import ai.garrovio.tools.lifetime.onTerminationIfAlive
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * flowSetup receives the input flow, the name and a function that turns an error into a message
 * prefixed with the name.
 */
class SelfRecoverFlow<T, R>(
    private val parentCoroutineScope: CoroutineScope,
    private val name: String,
    private val lifetime: Lifetime,
    private val capacity: Int = 0,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    private val flowSetup: (Flow<T>, String, (Throwable) -> String) -> Flow<R>
) {
    /**
     * These four are replaced together by setupChannel, and every read of them first checks
     * isInitialized.
     */
    private lateinit var currentCoroutineScope: CoroutineScope
    private lateinit var currentFlow: SharedFlow<R>
    private lateinit var currentSender: Channel<T>
    private lateinit var currentJob: Job

    private val errorMessage = { error: Throwable -> "Error in $name: ${error.message}" }

    init {
        setupChannel()
        // Both hooks read currentCoroutineScope, which setupChannel assigns before they run; if
        // the lifetime was already terminated, setupChannel returns early and leaves it unassigned,
        // so a parent completion then has no scope to cancel.
        parentCoroutineScope.coroutineContext.job.invokeOnCompletion {
            if (this::currentCoroutineScope.isInitialized) {
                currentCoroutineScope.cancel("$name parent scope was terminated")
            }
        }
        lifetime.onTerminationIfAlive {
            currentCoroutineScope.cancel("$name lifetime was terminated")
        }
    }

    // Member functions

    private fun setupChannel(): Channel<T> {
        // The returned channel is not stored and nothing reads from it, so values sent to it are
        // never processed.
        if (isNotAlive(lifetime)) {
            logger.info { "$name flow can't be setup because lifetime is terminated" }
            return Channel<T>(0, BufferOverflow.DROP_OLDEST)
        }

        logger.debug { "$name flow is not active: start setup new" }

        // Closing the old channel completes its receiveAsFlow, ending the previous pipeline's
        // input.
        if (this::currentSender.isInitialized) {
            currentSender.close()
        }
        currentSender = Channel<T>(capacity, onBufferOverflow)

        // Cancelling the old scope stops the previous shared flow and everything launched in it.
        if (this::currentCoroutineScope.isInitialized) {
            currentCoroutineScope.cancel("$name self recovery flow was cancelled")
        }

        val parentCoroutineContext = parentCoroutineScope.coroutineContext
        // The parent's dispatcher is used if it has one; otherwise the CPU-intensive dispatcher is
        // used.
        val dispatcher = parentCoroutineContext[CoroutineDispatcher]?: APP_DISPATCHERS_CPU_INTENSIVE
        currentCoroutineScope = buildAppSupervisorCoroutineScope(name, logger, lifetime, dispatcher, parentJob = parentCoroutineContext.job)

        val flow = flowSetup.invoke(currentSender.receiveAsFlow(), name, errorMessage)
            .onStart { logger.debug { "Start to handle $name" }}
            .onCompletion { logger.info { "$name flow complete" } }
        // With Eagerly and a replay of 0, a collector of get() sees only results produced after it
        // subscribes.
        currentFlow = flow.shareIn(currentCoroutineScope, SharingStarted.Eagerly, 0)

        // The old job normally ends along with its cancelled scope, so this cancels only one that
        // is still active.
        if (this::currentJob.isInitialized && currentJob.isActive) {
            currentJob.cancel("$name self recovery flow job was cancelled")
        }

        // Launch flow collection
        currentJob = currentFlow.launchInWithLogException(
            currentCoroutineScope,
            logger,
            name = name,
            message = errorMessage
        )

        logger.debug { "$name flow: setup successfully" }
        return currentSender
    }

    private suspend fun getOrSetupChannel(): Channel<T> {
        // The lock stops concurrent emitters from each rebuilding, because a later caller sees the
        // state the first one built.
        return lock.withLock {
            if (isAlive()) {
                logger.debug { "$name is set correctly" }
                currentSender
            }
            else {
                setupChannel()
            }
        }
    }

    private suspend fun getFlow(): Flow<R> {
        if (isAlive()) {
            return currentFlow
        }
        // rebuild the flow if it is no longer alive; a flow never set up, its lifetime already
        // terminated, gives no values
        getOrSetupChannel()
        // With a terminated lifetime, setupChannel assigns nothing, so a flow that was never built
        // falls back to an empty flow.
        return if (this::currentFlow.isInitialized) currentFlow else emptyFlow()
    }

    /**
     * The mutex is created locked and released in the next init block, so it is free once the
     * constructor returns.
     */
    private val lock = Mutex(true)
    init {
        lock.unlock()
    }

    private fun isAlive(): Boolean {
        // The isInitialized checks come before each read of a lateinit field, so no uninitialized
        // property is accessed.
        if (!isAlive(lifetime) || !parentCoroutineScope.isActive || !this::currentCoroutineScope.isInitialized) {
            return false
        }

        if (!currentCoroutineScope.isActive || !this::currentFlow.isInitialized || !this::currentJob.isInitialized) {
            return false
        }

        if (!currentJob.isActive) {
            return false
        }

        return true
    }

    // Interface functions to use

    suspend fun emit(data: T) {
        val sender = getOrSetupChannel()
        // Whether send suspends or drops a value depends on capacity and onBufferOverflow.
        sender.send(data)
    }

    /**
     * The returned flow belongs to the current build, so after a failure callers must call get
     * again to receive the rebuilt flow.
     */
    suspend fun get(): Flow<R> {
        return getFlow()
    }

    // Companion object
    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
