/*
 * Serializable enum of four client types, encoded by constant name.
 */
package ai.garrovio.tools.config

import kotlinx.serialization.Serializable

@Serializable
enum class AppClientType {
    CLOUD,
    EMBEDDED,
    DEVELOPMENT,
    AWS_MARKETPLACE,
}
