/*
 * GitHub settings serialized to YAML with comments, plus a completeness check.
 */
package ai.garrovio.tools.config

import com.charleskorn.kaml.YamlComment
import kotlinx.serialization.Serializable

@Serializable
data class GithubConfig(
    @YamlComment("Token from https://github.com/settings/tokens")
    val oauthToken: String = "",
    @YamlComment("Repository like `user/repository`")
    val repositoryName: String = "",
    @YamlComment("Base branch name like `master`")
    val baseBranch: String = "master",
) {
    /**
     * True only if all three are non-empty; with the defaults, only token and repository still
     * need values.
     */
    fun isConfigured(): Boolean {
        return oauthToken.isNotEmpty() && repositoryName.isNotEmpty() && baseBranch.isNotEmpty()
    }
}
