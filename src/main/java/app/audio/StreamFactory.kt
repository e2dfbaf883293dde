package app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log

internal object StreamFactory {
  private const val TAG = "NimbusRealtimeAudio"

  /** Seconds of 16-bit mono playback audio that the queue holds before writers wait. */
  private const val PLAYBACK_QUEUE_SECONDS = 4

  fun create(
    captureRate: Int,
    playbackRate: Int,
    generation: Int,
    onCapture: (Map<String, Any?>) -> Unit,
    onError: (Throwable) -> Unit,
  ): AudioStream {
    Log.i(TAG, "open step: capture buffer size at $captureRate Hz")
    val recordBufferSize = AudioRecord.getMinBufferSize(
      captureRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    check(recordBufferSize > 0) { "AudioRecord min buffer size failed: $recordBufferSize" }
    Log.i(TAG, "open step: AudioRecord buffer=$recordBufferSize")
    val record = AudioRecord(
      MediaRecorder.AudioSource.VOICE_COMMUNICATION,
      captureRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      recordBufferSize * 2,
    )
    var track: AudioTrack? = null
    try {
      check(record.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord failed to initialize" }
      Log.i(TAG, "open step: playback buffer size at $playbackRate Hz")
      val trackBufferSize = AudioTrack.getMinBufferSize(
        playbackRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
      check(trackBufferSize > 0) { "AudioTrack min buffer size failed: $trackBufferSize" }
      Log.i(TAG, "open step: AudioTrack buffer=$trackBufferSize")
      track = AudioTrack(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
        AudioFormat.Builder()
          .setSampleRate(playbackRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build(),
        trackBufferSize * 2,
        AudioTrack.MODE_STREAM,
        AudioManager.AUDIO_SESSION_ID_GENERATE,
      )
      check(track.state == AudioTrack.STATE_INITIALIZED) { "AudioTrack failed to initialize" }
      Log.i(TAG, "open step: streams ready gen=$generation")
      val playback = PcmPlaybackQueue(track, playbackRate * 2 * PLAYBACK_QUEUE_SECONDS, onError)
      return AudioStream(record, playback, generation, captureRate, onCapture, onError)
    } catch (error: Throwable) {
      Log.e(TAG, "open step failed: ${error.message}")
      track?.let { runCatching { it.release() } }
      runCatching { record.release() }
      throw error
    }
  }
}
