// Stand-in for Expo's module runtime, which cannot be had here as JVM classes: only what
// RealtimeAudioModule uses and what a host needs to drive it. onEvent receives every sent event.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)
