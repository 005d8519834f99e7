package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_CPU_INTENSIVE
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeDefinition
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.tools.lifetime.isNotAlive

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withTimeout

@Suppress("KDocUnresolvedReference")
/**
 * This class is responsible for controlling reentry coroutines.
 */
data class ReentryCoroutine(
    private val parentScope: CoroutineScope,
    private val lifetime: Lifetime,
    val processName: String,
) {
    companion object {
        val logger = KotlinLogging.logger {}
        private val DEFAULT_REENTRY_COROUTINE_TIMEOUT = 20.seconds
    }

    private var recalculateCoroutineScope: Pair<CoroutineScope, String>? = null
    /**
     * Holds the last contextScope passed to initNewScope and is kept after soft kills, so finish
     * can still log it.
     */
    private var contextScope: String = ""

    /**
     * Child lifetime for the scope to have
     * possibility to immediately terminate coroutines.
     */
    private var coroutineLifetime: LifetimeDefinition = lifetime.createNested()

    /**
     * Current job which is under active engagement now
     */
    private var currentJob: Job? = null

    /**
     * Creates a new scope for the reentry coroutine, soft-killing the previous one if it is still alive
     */
    fun initNewScope(name: String, contextScope: String, additionalContext: CoroutineContext? = null): CoroutineScope {
        logger.debug { "Start new coroutine: $name" }
        // The parent lifetime gates every new scope; once it is terminated, no further reentry
        // coroutine can start.
        if (lifetime.isNotAlive) {
            logger.info { "$name lifetime was terminated, cancel reentry coroutine" }
            throw CancellationException("$name lifetime was terminated, cancel reentry coroutine")
        }
        // The nested lifetime stays alive from the previous run until softKill, finish or
        // killScope terminates it, so a new launch soft-kills the old work rather than running
        // alongside it.
        if (coroutineLifetime.isAlive) {
            logger
                .debug { "Previous lifetime is still alive while new scope initialization" }
            softKill()
        }
        coroutineLifetime = lifetime.createNested()
        val parentCoroutineContext = parentScope.coroutineContext
        // The parent's dispatcher is reused when it has one; otherwise the CPU-intensive pool is
        // used. The new scope's job is a child of the parent scope's job.
        val coroutineScope =
            parentCoroutineContext[CoroutineDispatcher].let {
                // a crash in the scope soft-kills this reentry coroutine
                buildAppSupervisorCoroutineScope(
                    name = name,
                    logger = logger,
                    lifetime = coroutineLifetime,
                    dispatcher = it ?: APP_DISPATCHERS_CPU_INTENSIVE,
                    customCrashHandler = this::softKill,
                    parentJob = parentCoroutineContext.job,
                )
            }.let { additionalContext?.let(it::plus) ?: it }

        this.contextScope = contextScope
        recalculateCoroutineScope = coroutineScope to contextScope

        return coroutineScope
    }

    /**
     * Waits for the current job, then kills the scope and terminates its lifetime
     */
    suspend fun killScope(jobJoinTimeout: Duration = DEFAULT_REENTRY_COROUTINE_TIMEOUT) {
        // With no active scope there is nothing to wait for or cancel, so the call does nothing.
        val (scope, contextScope) = this.recalculateCoroutineScope ?: return
        logger.info { "Cancel coroutine $processName: $contextScope" }
        // Waiting comes before cancel so the running block gets up to jobJoinTimeout, 20 seconds
        // by default, to complete on its own.
        waitProcessingFinishedGracefully(jobJoinTimeout)
        scope.cancel(CancellationException("Kill $processName: $contextScope"))
        logger.info { "Cancel $processName: $contextScope finished" }
        coroutineLifetime.terminateIfAlive("Cancel $processName: $contextScope finished")
        currentJob = null
        recalculateCoroutineScope = null
    }

    /**
     * Waits for the current job to finish gracefully
     */
    private suspend fun waitProcessingFinishedGracefully(jobJoinTimeout: Duration = DEFAULT_REENTRY_COROUTINE_TIMEOUT) {
        val contextScope = recalculateCoroutineScope?.second ?: return
        val currentJob = currentJob ?: return
        logger.info { "Wait to finish current job $processName: $contextScope" }
        waitCurrentJob(
            job = currentJob,
            jobJoinTimeout = jobJoinTimeout,
            contextScope = contextScope,
        )
    }

    /**
     * Waits current job to be finished
     */
    private suspend fun waitCurrentJob(
        job: Job,
        jobJoinTimeout: Duration = DEFAULT_REENTRY_COROUTINE_TIMEOUT,
        contextScope: String,
    ) {
        try {
            // nothing to wait for when the job is no longer active
            if (!job.isActive) {
                return
            }
            // A timeout here throws a CancellationException subclass, which the first catch logs;
            // killScope then goes on to cancel the scope anyway.
            withTimeout(jobJoinTimeout) {
                logger
                    .warn {
                        "$processName($contextScope) " +
                            "in active state, give it a time to complete: $jobJoinTimeout"
                    }
                job.join()
                logger.info { "$processName($contextScope) was finished successfully" }
            }
        } catch (cancellation: CancellationException) {
            logger.info { "Waiting was failed with cancellation: ${cancellation.message}" }
        } catch (t: Exception) {
            logger.error(t) { "Abnormal waiting error: ${t.message}" }
        }
    }

    internal fun softKill() {
        // Safe to call repeatedly: after the first call the pair is null and later calls return at
        // once.
        val (coroutineScope, contextScope) = recalculateCoroutineScope ?: return
        val killMessage = "Soft kill $processName: $contextScope finished"
        if (coroutineScope.isActive) {
            logger.debug { killMessage }
            coroutineScope.cancel(killMessage)
        }
        // The nested lifetime is terminated even when the scope was already inactive, so
        // initNewScope will not see it as alive.
        coroutineLifetime.terminateIfAlive(message = killMessage)
        currentJob = null
        recalculateCoroutineScope = null
    }

    /**
     * When coroutine has finished
     */
    fun finish() {
        softKill()
        logger.info { "$processName finished: $contextScope" }
    }

    /**
     * Launch reentry coroutine
     */
    fun launch(
        name: String,
        contextScope: String,
        additionalContext: CoroutineContext? = null,
        block: suspend CoroutineScope.() -> Unit,
    ): Job {
        // Any previous scope is soft-killed inside initNewScope before currentJob is replaced, so
        // only the newest launch is ever tracked and awaited.
        currentJob = initNewScope(name = name, contextScope = contextScope, additionalContext = additionalContext)
            .launch {
                block()
                // finish runs only when block returns normally and its scope is still active; if
                // block throws, the crash handler passed to the scope soft-kills this instance
                // instead, and a block whose scope a newer launch soft-killed leaves that launch alone.
                if (isActive) finish()
            }
        // launch assigns currentJob before returning, so this only fails if softKill ran
        // synchronously in between and cleared it, for example an undispatched start where block
        // and finish complete at once.
        return requireNotNull(currentJob) { "Reentry coroutine not started" }
    }
}
