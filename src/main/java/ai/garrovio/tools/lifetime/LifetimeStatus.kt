package ai.garrovio.tools.lifetime

/**
 * Defines the current status of a lifetime
 */
enum class LifetimeStatus {
    /**
     * if the lifetime is alive and can start new work (non-daemon).
     */
    Alive,

    /**
     * if no new items can be added and work is available to be canceled.
     *
     * No new items can be added since [onTermination] will be canceled (and it will no longer allow the parent to
     * terminate)
     */
    Canceled,

    /**
     * when the [onTermination] has started and there is nested work to be processed
     */
    Terminating,

    /**
     * when the lifetime has been fully terminated
     */
    Terminated
}
