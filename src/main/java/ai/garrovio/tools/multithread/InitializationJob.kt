/*
 * Holds a job, often lazy, that dependent work waits on, and ties its cancellation to a Lifetime.
 * The job is built once in init. awaitInitialization starts it on demand and joins it, and
 * termination of the lifetime cancels it through cancelInitJob.
 */
package ai.garrovio.tools.multithread

import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isNotAlive

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Example of usage:
 * ```
 *        initializationJob = InitializationJob(lifetime, "connectionMultiplexer") {
 *            CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.LAZY) {
 *                defaultLoaderRequestsProcessor.start()
 *                connectionMultiplexer.initialize()
 *            }
 *        }
 * ```
 *
 * */
class InitializationJob(
    private val lifetime: Lifetime,
    private val name: String,
    jobInitializer: (String) -> Job,
) {
    private var initializeJob: Job

    init {
        // The job is created before the hook is registered, so a termination always finds
        // initializeJob assigned.
        initializeJob = jobInitializer(name)
        lifetime.onTerminationIfAlive {
            // UNDISPATCHED runs the body on the terminating thread, and cancelInitJob never
            // suspends, so cancellation finishes before launch returns.
            GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                cancelInitJob()
            }
        }
    }

    suspend fun awaitInitialization(reason: String):Boolean {
        // A dead lifetime returns true without starting or joining the job, which is the same
        // result as a finished job.
        if(lifetime.isNotAlive()){
            logger.warn{"$name can't be initialized because lifetime for this job is not alive"}
            return true
        }
        // A lazy job is started here, on the first wait, so it is active until it finishes.
        initializeJob.start()
        // isActive is false after completion or cancellation, so a cancelled job also returns
        // true, and false means this call waited.
        return if(initializeJob.isActive){
            logger.debug { "$name wait initialization: $reason" }
            initializeJob.join()
            logger.debug { "$name initialization success: $reason" }
            false
        }else{
            logger.debug { "$name already initialized successfully: $reason" }
            true
        }
    }

    fun cancelInitJob() {
        try {
            // Only an active job is cancelled, so repeated calls log nothing.
            if (initializeJob.isActive) {
                "Cancel initialization job: $name".also { message ->
                    logger.warn { message }
                    initializeJob.cancel(CancellationException(message))
                }
            }
        } catch (e: Exception) {
            logger.error { "Can't cancel $name: ${e.message}" }
        }
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
