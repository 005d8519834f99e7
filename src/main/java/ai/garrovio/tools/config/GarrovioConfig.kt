/*
 * Keeps process-wide settings in one object: each property starts at a default, can be changed
 * only through setConfig, and is read back as a Config by toConfigClass.
 */
package ai.garrovio.tools.config

import kotlinx.serialization.Transient

object GarrovioConfig {
    /**
     * Replaces all eight settings at once from the given Config, so any setting meant to stay must
     * first be copied in from toConfigClass.
     */
    fun setConfig(config: Config) {
        appVariant = config.appVariant
        developmentMode = config.developmentMode
        cache = config.cache
        sampling = config.sampling
        csv = config.csv
        github = config.github
        gpt = config.gpt
        recipeAllowed = config.recipeAllowed
    }

    /**
     * Passing the result straight back to setConfig leaves every setting unchanged.
     */
    fun toConfigClass(): Config {
        return Config(
            appVariant = appVariant,
            developmentMode = developmentMode,
            cache = cache,
            sampling = sampling,
            csv = csv,
            github = github,
            gpt = gpt,
            recipeAllowed = recipeAllowed,
        )
    }

    var appVariant: AppVariants = AppVariants.Tabula
        private set

    var developmentMode: Boolean = false
        private set

    var cache: CacheConfig = CacheConfig()
        private set

    var sampling: SamplingConfig = SamplingConfig()
        private set

    var csv: CSVConfig = CSVConfig()
        private set

    var github: GithubConfig = GithubConfig()
        private set

    var gpt: GPTConfig = GPTConfig()
        private set

    var recipeAllowed: Boolean = DefaultRecipeAllowed
        private set

    @Transient
    val MAX_ROWS_TO_EVALUATE_IN_LOCAL_FILES = 1_000_000
}
