package ai.garrovio.tools.config

import com.charleskorn.kaml.YamlComment
import kotlinx.serialization.Serializable

/**
 * Conf object, stores the tool settings data in a YAML file
 */
@Serializable
data class Config(
    val appVariant: AppVariants = AppVariants.Tabula,

    val developmentMode: Boolean = false,

    val cache: CacheConfig = CacheConfig(),

    val sampling: SamplingConfig = SamplingConfig(),

    val csv: CSVConfig = CSVConfig(),

    val github: GithubConfig = GithubConfig(),

    val gpt: GPTConfig = GPTConfig(),

    @YamlComment(
        lines = [
            "Allow work with RecipeNode",
        ]
    )
    val recipeAllowed: Boolean = DefaultRecipeAllowed,
)
