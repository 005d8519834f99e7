/*
 * Wraps a scope id and prints it with its class name.
 */
package ai.garrovio.tools.lifetime

data class ScopeContext<T>(val id: T) {
    override fun toString(): String {
        // A null id throws IllegalArgumentException here.
        val instance = requireNotNull(id)
        return "${instance::class.simpleName}(${instance})"
    }
}
