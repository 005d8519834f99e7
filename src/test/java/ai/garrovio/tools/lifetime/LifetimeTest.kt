/*
 * Tests Lifetime and LifetimeDefinition. Actions run latest first on termination, and a failing
 * action does not stop the others. Nested lifetimes end with their parent but can also end alone
 * without running twice, and a dead lifetime refuses actions and nests only dead lifetimes. A last
 * test covers LifetimeScope, which keeps one registry and one lifetime per id until that id is
 * closed.
 */
package ai.garrovio.tools.lifetime

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LifetimeTest {
    @Test
    fun `ending a lifetime runs its actions latest first and ends its nested lifetimes once`() {
        // Each test nests under eternal, because eternal itself has no definition and never ends.
        val parent = Lifetime.eternal.createNested()
        val nested = parent.createNested()
        val order = mutableListOf<String>()
        // createNested already added the parent's action that ends nested, before "first". Run in
        // reverse, the order is "last", the failing action, "first", then nested's own action,
        // which gives the expected list.
        nested.onTerminationIfAlive { order += "nested" }
        parent.onTerminationIfAlive { order += "first" }
        // terminate wraps each action in logger.catch, so this error is logged and the actions
        // after it still run.
        parent.onTerminationIfAlive { error("failing action") }
        assertTrue(onTerminationIfAlive(parent) { order += "last" })

        assertTrue(parent.terminateIfAlive("end"))
        // The second call finds the status no longer Alive and returns false without running
        // anything.
        assertFalse(parent.terminateIfAlive("again"))
        assertEquals(listOf("last", "first", "nested"), order)
        assertEquals(LifetimeStatus.Terminated, parent.status)
        assertTrue(nested.isNotAlive && nested.isNotAlive() && isNotAlive(nested))
        assertTrue(Lifetime.eternal.isAlive)
    }

    @Test
    fun `a dead lifetime takes no new actions and nests only dead lifetimes`() {
        val lifetime = Lifetime.eternal.createNested()
        lifetime.terminateIfAlive("end")
        var ran = false
        // A dead lifetime drops the action and returns false, and the action never runs.
        assertFalse(lifetime.onTerminationIfAlive { ran = true })
        assertFalse(ran)
        // onTerminationIfAlive fails on the dead parent, so createNested terminates the new
        // lifetime at once.
        assertFalse(isAlive(lifetime.createNested()))
    }

    @Test
    fun `a nested lifetime can end before its parent`() {
        val parent = Lifetime.eternal.createNested()
        val nested = parent.createNested()
        // When nested ends first, the action that createNested registered on nested removes the
        // parent's terminate action. Even if it stayed, terminateIfAlive would return false, so
        // runs stays 1.
        var runs = 0
        nested.onTerminationIfAlive { runs++ }
        nested.terminateIfAlive("nested first")
        assertTrue(parent.isAlive)
        parent.terminateIfAlive("end")
        assertEquals(1, runs)
    }

    @Test
    fun `lifetime scope gives one registry and lifetime per id until closed`() {
        val root = Lifetime.eternal.createNested()
        val scope = LifetimeScope<String>(root)
        val registry = scope.getRegistry(ScopeContext("a"))
        assertSame(registry, scope.getRegistry(ScopeContext("a")))
        assertNotSame(registry, scope.getRegistry(ScopeContext("b")))
        val lifetimeA = scope.getLifetimeDefinition("a")
        var ended = false
        scope.addOnTermination("a") { ended = true }

        // close ends the id's lifetime and runs its actions. Closing the same id again must not
        // throw, getLifetimeDefinition then throws IllegalArgumentException, and getRegistry
        // builds a new registry.
        scope.close("a")
        assertTrue(lifetimeA.isNotAlive && ended)
        scope.close("a")
        assertFailsWith<IllegalArgumentException> { scope.getLifetimeDefinition("a") }
        assertNotSame(registry, scope.getRegistry(ScopeContext("a")))

        val lifetimeB = scope.getLifetimeDefinition("b")
        // closeAll ends the lifetimes of the ids still open.
        scope.closeAll()
        assertTrue(lifetimeB.isNotAlive)
        // A nested synchronized call on the same scope returns 5 instead of blocking, so the lock
        // can be taken again by the thread that holds it.
        assertEquals(5, scope.synchronized("test") { scope.synchronized("nested") { 5 } })
    }
}
