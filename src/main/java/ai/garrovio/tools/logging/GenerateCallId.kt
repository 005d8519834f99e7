/*
 * Builds call ids from a prefix plus five random lowercase letters or digits.
 */
package ai.garrovio.tools.logging

import kotlin.random.Random

private val dictionaryCharacters = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray()

private fun Random.nextString(length: Int, dictionary: CharArray): String {
    return CharArray(length) { dictionary[nextInt(dictionary.size)] }.concatToString()
}

/**
 * With the default prefix, a result looks like http-k3z9a.
 */
fun generateCallId(prefix: String = "http-"): String {
  return "$prefix${Random.nextString(5, dictionaryCharacters)}"
}
