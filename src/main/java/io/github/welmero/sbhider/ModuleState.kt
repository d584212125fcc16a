/*
 * Answers whether the framework has loaded the module. The body always says false; in the
 * module's own app HookEntry.hookSelf replaces isActive() by name so that it answers true.
 */
package io.github.welmero.sbhider

object ModuleState {

    fun isActive(): Boolean = false
}
