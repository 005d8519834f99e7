/*
 * Serializable sync server URL and API key, both defaulting to empty strings.
 */
package ai.garrovio.tools.config

import kotlinx.serialization.Serializable

@Serializable
data class SyncServerConfig(
    val url: String = "",
    val apiKey: String = ""
)
