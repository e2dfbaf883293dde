package app.audio

import org.robolectric.shadows.ShadowAudioRecord

/** A microphone for ShadowAudioRecord: [pcm] (16-bit mono) paced at real time, then silence. */
class PacedMicrophone(private val pcm: ByteArray, private val sampleRate: Int = 16000) :
  ShadowAudioRecord.AudioRecordSource {
  private var startedAtNs = 0L
  private var position = 0L

  override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    if (position == 0L) startedAtNs = System.nanoTime()
    // Returns when the last byte asked for has been spoken.
    val waitNs = startedAtNs + (position + size) * 1_000_000_000L / (sampleRate * 2) - System.nanoTime()
    if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
    for (i in 0 until size) audioData[offset + i] = pcm.getOrElse((position + i).toInt()) { 0 }
    position += size
    return size
  }
}
