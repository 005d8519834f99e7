package ai.garrovio.tools.config

/**
 * Enum representing the available channels for the application.
 */
enum class AppChannel {
    /**
     * Declaration order fixes ordinal values and compareTo results between channels.
     */
    DEV,
    CANARY,
    BETA,
    NIGHTLY,
    LATEST,
}
