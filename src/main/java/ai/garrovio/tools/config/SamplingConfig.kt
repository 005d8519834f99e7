/*
 * Row counts for design-time sampling and local file previews, kept as serializable settings whose
 * YAML comments state each default.
 */
package ai.garrovio.tools.config

import com.charleskorn.kaml.YamlComment
import kotlinx.serialization.Serializable

@Serializable
data class SamplingConfig(
    @YamlComment("How many rows to use in design time sampling (default: 10000)")
    val defaultSampleSize: Int = 10000,
    @YamlComment("How many rows to use for local file preview (default: 100)")
    val localFileDesignPreviewSize: Int = 100,
)
