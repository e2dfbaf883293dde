/*
 * Feeds PCM byte chunks from callers into an AudioTrack through a bounded queue that one dedicated
 * high-priority writer thread drains. start must run before enqueue. enqueue blocks while adding
 * the chunk would push the queue past capacity bytes, and the writer blocks while the queue is
 * empty; both wait on one shared lock. flush raises a generation counter so that chunks queued or
 * half-written before it are dropped. stop ends playback, stops the thread and releases the track.
 */
package app.audio

import android.media.AudioTrack
import android.os.Process
import java.util.ArrayDeque

internal class PcmPlaybackQueue(
  private val audioTrack: AudioTrack,
  private val capacity: Int,
  private val onFailure: (Throwable) -> Unit,
) {
  private val lock = Object()
  private val queue = ArrayDeque<Chunk>()
  /**
   * Total size of the chunks in queue, guarded by lock and compared with capacity for
   * back-pressure.
   */
  private var queuedBytes = 0
  private var playbackThread: Thread? = null

  /**
   * Raised by flush; the writer reads it without the lock so it can abandon a chunk partway
   * through writing.
   */
  @Volatile
  private var generation = 0

  @Volatile
  private var isPlaying = false

  fun start() {
    audioTrack.play()
    check(audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
      "AudioTrack did not enter playing state"
    }
    isPlaying = true
    playbackThread = Thread(::writeLoop, "BeibeiRealtimeAudioPlayback").also { it.start() }
  }

  fun enqueue(audio: ByteArray) {
    if (audio.isEmpty()) return

    synchronized(lock) {
      check(isPlaying) { "Realtime audio playback has not started" }
      // A frame larger than capacity could never fit, so the wait below could only end through
      // flush or stop.
      check(audio.size <= capacity) { "PCM playback frame exceeds queue capacity" }
      val targetGeneration = generation
      // Example: with capacity 4800, 4000 bytes queued and a 960-byte frame, 4960 > 4800, so the
      // caller waits until the writer removes a chunk. If flush or stop wakes it instead, the
      // frame is dropped without an error.
      while (isPlaying &&
        generation == targetGeneration &&
        queuedBytes + audio.size > capacity
      ) {
        lock.wait(200)
      }
      if (!isPlaying || generation != targetGeneration) return

      // The audio is copied, so the caller may reuse its buffer once this returns.
      val chunk = Chunk(
        generation = targetGeneration,
        audio = audio.copyOf(),
      )
      queue.addLast(chunk)
      queuedBytes += chunk.audio.size
      lock.notifyAll()
    }
  }

  fun flush() {
    synchronized(lock) {
      generation += 1
      queue.clear()
      queuedBytes = 0
      lock.notifyAll()
    }
    // pause and flush discard data the track already holds; play restarts it only if stop has not
    // begun.
    runCatching { audioTrack.pause() }
    runCatching { audioTrack.flush() }
    if (isPlaying) {
      runCatching { audioTrack.play() }
    }
  }

  fun stop() {
    // Cleared before the lock is taken, so a waiting enqueue and the writer leave their loops once
    // notifyAll wakes them.
    isPlaying = false
    synchronized(lock) {
      queue.clear()
      queuedBytes = 0
      lock.notifyAll()
    }
    runCatching { audioTrack.pause() }
    runCatching { audioTrack.flush() }
    runCatching { audioTrack.stop() }
    val thread = playbackThread
    thread?.interrupt()
    // Joining the current thread would wait on itself, so that case is skipped; otherwise the wait
    // is capped at 250 ms.
    if (thread != null && thread !== Thread.currentThread()) {
      runCatching { thread.join(250) }
    }
    playbackThread = null
    runCatching { audioTrack.release() }
  }

  private fun writeLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    try {
      while (isPlaying && !Thread.currentThread().isInterrupted) {
        val chunk: Chunk
        synchronized(lock) {
          while (isPlaying && queue.isEmpty()) {
            lock.wait()
          }
          if (!isPlaying) return
          chunk = queue.removeFirst()
          queuedBytes -= chunk.audio.size
          lock.notifyAll()
        }

        // Chunks queued before a flush belong to an older generation and are dropped.
        var offset = 0
        // A blocking write may accept fewer bytes than asked, so offset advances until the whole
        // chunk is written.
        while (isPlaying && chunk.generation == generation && offset < chunk.audio.size) {
          val written = audioTrack.write(
            chunk.audio,
            offset,
            chunk.audio.size - offset,
            AudioTrack.WRITE_BLOCKING,
          )
          // A zero or negative result throws and reaches the generic catch below.
          check(written > 0) { "AudioTrack write failed: $written" }
          offset += written
        }
      }
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    } catch (error: Throwable) {
      // Errors raised after stop are expected while the track is torn down, so only failures
      // during playback are reported.
      if (isPlaying) onFailure(error)
    }
  }

  private data class Chunk(
    val generation: Int,
    val audio: ByteArray,
  )
}
