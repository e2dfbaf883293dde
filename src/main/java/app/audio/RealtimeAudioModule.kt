/*
 * Exposes a realtime audio session to JavaScript as an Expo module: each function forwards to a
 * single RealtimeAudioSession, and the session's four callbacks become module events. The session
 * is built on first use because it needs the React context. It is released on destroy only if it
 * was created.
 */
package app.audio

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RealtimeAudioModule : Module() {
  /**
   * Held as a Lazy object rather than a delegate, so OnDestroy can ask isInitialized.
   */
  private val bridgeLazy = lazy { createBridge() }

  private fun createBridge() = RealtimeAudioSession(
    requireNotNull(appContext.reactContext),
    { payload -> sendEvent("onCaptureAudio", payload) },
    { payload -> sendEvent("onCapabilitiesChanged", payload) },
    { payload -> sendEvent("onRouteChanged", payload) },
    { payload -> sendEvent("onError", payload) },
  )

  private val bridge: RealtimeAudioSession
    get() = bridgeLazy.value

  override fun definition() = ModuleDefinition {
    Name("BeibeiRealtimeAudio")

    Events("onCaptureAudio", "onRouteChanged", "onCapabilitiesChanged", "onError")

    Function("startSession") {
      sampleRate: Int,
      playbackSampleRate: Int,
      frameMilliseconds: Int ->
      bridge.startSession(sampleRate, playbackSampleRate, 1)
    }

    Function("writePlayback") { audio: ByteArray ->
      bridge.writePlayback(audio)
    }

    Function("endPlayback") {
      bridge.endPlayback()
    }

    // The JavaScript name interruptPlayback maps to the session's flushPlayback.
    Function("interruptPlayback") {
      bridge.flushPlayback()
    }

    Function("stopSession") {
      bridge.stopSession()
    }

    OnDestroy {
      // Avoid creating the bridge just to release it.
      if (bridgeLazy.isInitialized()) {
        bridge.release()
      }
    }
  }
}
