package ai.garrovio.tools.csv

/**
 * Parses a list of single-quoted values. Inside a value, a doubled quote
 * stands for a literal quote; characters outside of values are ignored.
 */
fun parseCSVList(csv: String): List<String> {
    val result = mutableListOf<String>()
    var escaped = false
    var currentValue = ""
    var insideValue = false

    csv.forEach { c ->
        when {
            // A quote right after a quote inside a value is a doubled quote, so one literal quote
            // is kept.
            c == '\'' && insideValue && escaped -> {
                currentValue += c
                escaped = false
            }
            c == '\'' && insideValue -> escaped = true
            c == '\'' -> insideValue = true
            // The character after a closing quote ends the value and is dropped; in "'a','b'" the
            // comma is dropped.
            insideValue && escaped -> {
                result.add(currentValue)
                currentValue = ""
                insideValue = false
                escaped = false
            }
            insideValue -> currentValue += c
        }
    }

    // A closing quote at the very end has no next character to store the value. An unclosed value
    // is dropped.
    if (insideValue && escaped) result.add(currentValue)

    return result
}
