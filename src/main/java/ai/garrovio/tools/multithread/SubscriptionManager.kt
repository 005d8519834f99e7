/*
 * Shares one hot flow per context key among callers, keeps at most maxSubscriptions contexts live,
 * and tears contexts down when their caller count reaches zero, the lifetime ends or the parent
 * job completes. getOrSubscribe counts the caller and returns the cached SharedFlow while its
 * scope is active. Otherwise createSubscription evicts the oldest context if the queue is full,
 * builds a child scope and shares subscribeFunction's flow in it. resetSubscription lowers the
 * count and, at zero or when forced, clears every entry for that context and cancels its scope.
 * One reentrant lock guards all maps and the queue.
 */
package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_IO_SUBSCRIPTION
import ai.garrovio.tools.coroutines.buildAppSupervisorCoroutineScope
import ai.garrovio.tools.coroutines.logExceptions
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.tools.logging.generateCallId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job

/**
 * subscribeFunction receives the context, the id from getId and that context's own scope;
 * defaultReplayCacheSize sets how many latest values a late collector gets.
 */
class SubscriptionManager<TContext, TData>(
    private val lifetime: Lifetime,
    private val subscriptionName: String,
    private val parentCoroutineScope: CoroutineScope,
    private val maxSubscriptions: Int = 3,
    val defaultReplayCacheSize: Int = 1,
    private val subscribeFunction: (TContext, String, CoroutineScope) -> Flow<TData>
) {

    /**
     * Reentrant because getOrSubscribe, unsubscribeAll and eviction call resetSubscription, which
     * takes it again, while already holding it.
     */
    private val lock = ReentrantLock()
    /**
     * Caller count per context, raised by getOrSubscribe and lowered by resets and upstream
     * completion, never below zero.
     */
    private val subscribers = mutableMapOf<TContext, AtomicInteger>()
    private val subscriptions = mutableMapOf<TContext, SharedFlow<TData>>()
    /**
     * Filled by getId and cleared on reset, so a rebuilt subscription gets a fresh id.
     */
    private val subscriptionsId = mutableMapOf<TContext, String>()
    /**
     * A cancelled scope ends that context's subscription, and an inactive one makes getOrSubscribe
     * rebuild it.
     */
    private val scopes = mutableMapOf<TContext, CoroutineScope>()
    /**
     * Contexts in creation order; the head is the one evicted when the cap is reached.
     */
    private val subscriptionQueue = ArrayDeque<TContext>(maxSubscriptions)

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Both hooks force-reset every context, so no subscription scope is kept past the parent job
     * or the lifetime.
     */
    init {
        getParentJob().invokeOnCompletion {
            unsubscribeAll("Parent Scope is cancelled")
        }
        lifetime.onTerminationIfAlive {
            unsubscribeAll("Lifetime terminated")
        }
    }

    private fun getParentJob() = parentCoroutineScope.coroutineContext.job

    /**
     * Example: the first call for A raises its count to 1 and creates the flow; a second call
     * raises it to 2 and gets the cached flow. withReplayCache applies only at creation, so a
     * cached flow keeps its first replay size.
     */
    fun getOrSubscribe(context: TContext, withReplayCache: Boolean = true): SharedFlow<TData> =
        lock.withLock {
            val subscribedCount = subscribers.getOrPut(context) { AtomicInteger(0) }
            subscribedCount.incrementAndGet()
            val subscription = subscriptions[context]
            // An entry whose scope is gone or cancelled is reset here and rebuilt below, counting
            // this caller alone once the reset has removed the old count.
            if (subscription != null && checkSubscriptionIsActive(context)) {
                logger.info { "Subscription $subscriptionName($context) already existing get it from cache" }
                subscription
            } else {
                subscribers.getOrPut(context) { AtomicInteger(1) }
                val newSubscription = createSubscription(context, withReplayCache)
                subscriptions[context] = newSubscription
                newSubscription
            }
        }

    fun getId(context: TContext): String =
        subscriptionsId.getOrPut(context) { generateCallId("sub-") }

    private fun subscriptionName(context: TContext): String = "$subscriptionName($context)"

    fun resetSubscription(context: TContext, reason: String? = "reset without reason", force: Boolean = false) {
        val subscriptionLabel by lazy { subscriptionName(context) }

        logger.debug { "Try to reset subscription $subscriptionLabel, reason: $reason" }

        // Decrements before the check, so with two subscribers the first reset call leaves one and
        // returns, and the second, taking the last one, tears down.
        val subscribersCount = getSubscribersCountAndDecrement(context)

        if (!force && subscribersCount > 0) {
            logger.info {
                "Reset subscription $subscriptionLabel while active subscribers exists: " +
                        "$subscribersCount, do nothing"
            }
            return
        }
        logger.debug { "Start reset subscription: $subscriptionLabel, reason: $reason" }

        // Entries are removed under the lock and the scope is cancelled after this block, though
        // callers already holding the lock still cancel while holding it.
        val deletedScope = lock.withLock {
            val deletedScope = scopes.remove(context)
            subscribers.remove(context)
            subscriptionQueue.remove(context)
            subscriptions.remove(context)
            subscriptionsId.remove(context)
            deletedScope
        }
        if (deletedScope != null) {
            if (deletedScope.isActive) {
                logger.debug { "Deactivate coroutineScope for $subscriptionLabel, reason" }
                // Cancelling stops the sharing coroutine; the onCompletion handler in
                // createSubscription then finds the scope inactive and does nothing.
                deletedScope.cancel(CancellationException("Deactivate coroutineScope for $subscriptionLabel, reason: $reason"))
            } else {
                logger.debug { "CoroutineScope for $subscriptionLabel, inactive" }
            }
            logger.debug { "Subscription $subscriptionLabel has been reset successfully, reason: $reason" }
        } else {
            logger.debug { "No CoroutineScope for given context: $subscriptionLabel" }
        }
    }

    private fun unsubscribeAll(reason: String) {
        lock.withLock {
            // Keys are copied first because each reset removes its entry from subscriptions during
            // the loop.
            subscriptions.keys.toList().forEach { resetSubscription(it, reason, true) }
        }
    }

    private fun createSubscription(context: TContext, withReplayCache: Boolean): SharedFlow<TData> {
        val subscriptionName = subscriptionName(context)
        logger.debug { "Create subscription: $subscriptionName" }
        // Eviction resets with force, so the oldest context is torn down whatever its subscriber
        // count and no more than maxSubscriptions contexts stay live.
        if (subscriptionQueue.size == maxSubscriptions) {
            logger.info { "$subscriptionName: max subscriptions($maxSubscriptions) reached, reset oldest subscription" }
            // Example with the default cap of 3: A, B and C are live and D is requested, so A is
            // dequeued and torn down before D is queued.
            subscriptionQueue.removeFirstOrNull()?.also {
                resetSubscription(it, "max subscriptions($maxSubscriptions) reached", force = true)
            }
        }
        subscriptionQueue.add(context)
        return createCoroutineScope(context).let { scope ->
            scopes[context] = scope
            // getId creates the id here, before the upstream starts, and it stays until the
            // context is reset.
            subscribeFunction(context, getId(context), scope).logExceptions(logger, subscriptionName)
                .onCompletion {
                    // Runs when the shared upstream completes, so every collector's count drops by
                    // one here rather than once per collector.
                    // The scope check skips it all when an earlier reset already cancelled this
                    // subscription's own scope, leaving any newer subscription for the context alone.
                    if (!scope.isActive) return@onCompletion
                    val subscribersCount = getSubscribersCountAndDecrement(context)
                    if (subscribersCount > 0) {
                        logger.debug { "Unsubscribed: $subscriptionName, active subscribers: $subscribersCount" }
                    } else {
                        logger.debug { "Unsubscribed: $subscriptionName, no active subscribers, reset subscription" }
                        resetSubscription(context, "No subscribers remain")
                    }
                }
                .cancellable()
                .shareIn(scope, SharingStarted.Lazily, if (withReplayCache) defaultReplayCacheSize else 0)
        }
    }

    /**
     * Returns the count after one decrement; at zero it stays 0 and returns 0, adding a zero entry
     * if none existed. Example: 2 becomes 1 and 1 is returned.
     */
    private fun getSubscribersCountAndDecrement(context: TContext): Int = lock.withLock {
        // Taken under the same lock as every other write to subscribers, from resets and upstream
        // completions alike.
        val subscribersStore = subscribers.getOrPut(context) { AtomicInteger(0) }
        if (subscribersStore.get() > 0) subscribersStore.decrementAndGet() else 0
    }

    /**
     * This check also resets: a missing or inactive scope forces a reset, which clears the
     * context's count, queue slot and cached flow.
     */
    private fun checkSubscriptionIsActive(context: TContext): Boolean {
        val currentScope = scopes[context]
        return if (currentScope == null || !currentScope.isActive) {
            logger.info { "Subscription ${subscriptionName(context)} is not active, reset it" }
            resetSubscription(context, "Subscription ${subscriptionName(context)} is not active", true)
            false
        } else {
            true
        }

    }

    /**
     * True only while the lifetime is alive and the parent job is still active.
     */
    fun isAlive() = isAlive(lifetime) && getParentJob().isActive

    private fun createCoroutineScope(context: TContext? = null): CoroutineScope {
        if (isAlive().not()) {
            throw IllegalStateException("Cannot create coroutine scope: SubscriptionManager is not alive")
        }
        val contextName = if (context != null) "($context)" else ""

        // Uses the parent's dispatcher if it has one, else the app's IO subscription dispatcher.
        val dispatcher = parentCoroutineScope.coroutineContext[CoroutineDispatcher]
            ?: APP_DISPATCHERS_IO_SUBSCRIPTION
        return buildAppSupervisorCoroutineScope(
            name = "SubscriptionManager:${subscriptionName}$contextName",
            parentJob = getParentJob(),
            lifetime = lifetime,
            logger = logger,
            dispatcher = dispatcher
        )
    }

}
