package app.audio

import android.media.AudioRecord
import android.os.Process

internal class AudioStream(
  private val record: AudioRecord,
  private val playbackQueue: PcmPlaybackQueue,
  private val generation: Int,
  private val captureRate: Int,
  private val onCapture: (Map<String, Any?>) -> Unit,
  private val onError: (Throwable) -> Unit,
) {
  private var captureThread: Thread? = null

  @Volatile
  private var isCapturing = false

  fun capture(): AudioRecord = record

  fun playback(): PcmPlaybackQueue = playbackQueue

  fun startWorkers() {
    record.startRecording()
    check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
      "AudioRecord did not enter recording state"
    }
    playbackQueue.start()
    isCapturing = true
    captureThread = Thread(::readLoop, "NimbusRealtimeAudioCapture").also { it.start() }
  }

  fun close() {
    // Cleared first, so that the reader exits and a read failing during close is not reported.
    isCapturing = false
    val thread = captureThread
    thread?.interrupt()
    runCatching { record.stop() }
    if (thread != null && thread !== Thread.currentThread()) {
      runCatching { thread.join(250) }
    }
    captureThread = null
    runCatching { record.release() }
    playbackQueue.stop()
  }

  private fun readLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    // 20 ms of 16-bit mono PCM.
    val frame = ByteArray(captureRate / 50 * 2)
    try {
      while (isCapturing) {
        val read = record.read(frame, 0, frame.size)
        check(read >= 0) { "AudioRecord read failed: $read" }
        if (read > 0 && isCapturing) {
          onCapture(mapOf("generation" to generation, "audio" to frame.copyOf(read)))
        }
      }
    } catch (error: Throwable) {
      if (isCapturing) onError(error)
    }
  }
}
