/*
 * Requests and releases transient audio focus for voice-communication audio, using
 * AudioFocusRequest on API 26 and later and the stream-based call on older versions. requestFocus
 * first drops any earlier focus, so repeated requests replace one another instead of stacking.
 * hasFocus records only whether the latest request was granted.
 */
package app.audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

internal class AudioFocusController(
  private val audioManager: AudioManager,
) {
  private var hasFocus = false
  private var focusRequest: AudioFocusRequest? = null

  @Suppress("DEPRECATION")
  fun requestFocus() {
    // Releasing first means a second call abandons the previously stored request before
    // overwriting it.
    abandonFocus()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener {
          // Focus changes are ignored.
        }
        .build()
      focusRequest = request
      val result = audioManager.requestAudioFocus(request)
      hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      Log.i("BeibeiRealtimeAudio", "requestAudioFocus result=$result")
    } else {
      val result = audioManager.requestAudioFocus(
        null,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
      )
      hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      Log.i("BeibeiRealtimeAudio", "requestAudioFocus(legacy) result=$result")
    }
  }

  @Suppress("DEPRECATION")
  fun abandonFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { runCatching { audioManager.abandonAudioFocusRequest(it) } }
    } else if (hasFocus) {
      runCatching { audioManager.abandonAudioFocus(null) }
    }
    focusRequest = null
    hasFocus = false
  }
}
