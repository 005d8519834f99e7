/*
 * Holds size limits for the program's caches as one serializable configuration value, each limit a
 * Long with a default that applies when the field is absent from the input. With kaml, each
 * YamlComment text is written above its field when the configuration is encoded as YAML.
 */
package ai.garrovio.tools.config

import com.charleskorn.kaml.YamlComment
import kotlinx.serialization.Serializable

/**
 * The generated serializer maps each property by its name, so renaming a property changes the YAML
 * key it reads and writes. No range check is done here, so zero or negative sizes pass through as
 * given.
 */
@Serializable
data class CacheConfig(
    @YamlComment("How much meta-information will cache about db connection")
    val metaFetcherMaxCacheSize: Long = 50,

    @YamlComment("How many node tables will cache on the backend side (default: 5)")
    val designTableDataMaxCacheSize: Long = 5,

    @YamlComment("How many nodes error keep in memory (don't reprocess nodes with errors)")
    val designDontRepeatErrorMaxCacheSize: Long = 10,

    @YamlComment("How many node tables will cache on the frontend side (default: 6)")
    val flowControllerTableDataMaxCacheSize: Long = 6,

    @YamlComment("Sampling tables preview saved in cache")
    val samplingDataPreviewMaxCacheSize: Long = 3,

    @YamlComment("Sampling tables queries saved in cache")
    val samplingQueryMaxCacheSize: Long = 100,

    @YamlComment("How many columns recommendations save in cache")
    val recommendationsMaxCacheSize: Long = 500,

    @YamlComment("How many columns stats save in cache")
    val statsMaxCacheSize: Long = 500,

    @YamlComment("How many data columns will cache (reduce encode/decode time) (default: 200)")
    val tableColumnsMaxCacheSize: Long = 200,

    @YamlComment("How many connector target tables meta save in cache")
    val targetTablesMaxCacheSize: Long = 10,

    @YamlComment("How many local destinations tables save in cache")
    val localDestinationDataMaxCacheSize: Long = 10,

    @YamlComment("How many gpt requests will cache (default: 20)")
    val maxGptRequestsCache: Long = 20,
)
