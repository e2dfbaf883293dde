// Stand-in for Expo's module runtime, which cannot be had here as JVM classes: only what
// RealtimeAudioModule uses and what a host needs to drive it (set appContext, call, destroy).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (Array<out Any?>) -> Any?>,
  private val onDestroy: () -> Unit,
) {
  /** Runs a function by name, as JavaScript calls it. */
  fun call(name: String, vararg args: Any?): Any? =
    requireNotNull(functions[name]) { "No function $name in module ${this.name}" }(args)

  fun destroy() = onDestroy()
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <R, P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions.toMap(), onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
