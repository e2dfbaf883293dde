/*
 * Runs a full-duplex voice session: startSession checks rates and permissions, saves the audio
 * mode and communication device, enters communication mode, opens capture and playback streams on
 * a worker with a 5-second limit, then starts the stream workers on the recovery thread. Capture
 * events refresh an activity timestamp, and three sources feed queueRecovery: a once-per-second
 * stall watchdog, stream error callbacks and the route monitor. queueRecovery debounces them into
 * recoverStream, which swaps in a fresh stream at the same rates. Fields are guarded by stateLock.
 * generation identifies a session and streamSeq a stream, so late work from an older one is
 * dropped.
 */
package app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Android-owned VoIP duplex audio with multi-layer capture recovery.
 * Layers: stall watchdog, error callback, route listener.
 */
class RealtimeAudioSession(
    private val context: Context,
    private val onCapture: (Map<String, Any?>) -> Unit,
    private val onCapabilities: (Map<String, Any?>) -> Unit,
    private val onRouteChanged: (Map<String, Any?>) -> Unit,
    private val onError: (Map<String, Any?>) -> Unit
) {
  private val stateLock = Object()
  /**
   * Held only in onCaptureEvent around its running and streamSeq check.
   */
  private val callbackLock = Object()
  private val audioManager = context.getSystemService(AudioManager::class.java)
  /**
   * Debounced recoveries, watchdog ticks and post-start worker launches all run on this one
   * thread, so they never overlap each other.
   */
  private val recoveryScheduler =
      Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "NimbusRealtimeAudioRecovery").apply { isDaemon = true }
      }
  /**
   * Blocking opens and deferred closes run here, so an open that hangs occupies its own thread
   * rather than the recovery thread.
   */
  private val openExecutor =
      Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "NimbusRealtimeAudioOpen").apply { isDaemon = true }
      }
  /**
   * Route events enter through scheduleRecovery, which takes stateLock before queueing.
   */
  private val routeMonitor = RouteMonitor(audioManager, ::scheduleRecovery)
  private val deviceRouter = DeviceRouter(audioManager)
  private val audioFocus = AudioFocusController(audioManager)

  private var activeStream: AudioStream? = null
  /**
   * Incremented once per startSession. Async work compares the value it captured with this one to
   * detect that a newer session has started.
   */
  private var generation = 0
  private var captureRate = 0
  private var playbackRate = 0
  @Volatile private var running = false
  private var pendingRecovery: ScheduledFuture<*>? = null
  private var stallWatchdog: ScheduledFuture<*>? = null
  /**
   * teardown restores focus, routing and mode only when this is set, so a teardown with nothing
   * started leaves system audio alone.
   */
  private var modeOverridden = false
  private var savedAudioMode: Int? = null
  private var savedCommDevice: AudioDeviceInfo? = null
  /**
   * Bumped on every teardown, recovery and open. Callbacks carry the value their stream was
   * created with and are ignored once it moves on.
   */
  private val streamSeq = AtomicInteger(0)
  /**
   * Allows at most one StreamFactory.create at a time, including one that timed out but is still
   * running.
   */
  private val openInFlight = AtomicBoolean(false)
  /**
   * Written by capture events and read by the watchdog without stateLock, hence volatile.
   */
  @Volatile private var lastActivityMs = 0L
  @Volatile private var openedAtMs = 0L
  /**
   * End of the window after a device change during which route-type recoveries are suppressed.
   */
  @Volatile private var settleUntilMs = 0L

  fun startSession(
      captureSampleRateHz: Int,
      playbackSampleRateHz: Int,
      channelCount: Int
  ): Map<String, Any?> {
    // Inclusive range: 16000 passes, 96000 throws IllegalArgumentException.
    require(captureSampleRateHz in 8000..48000) {
      "Unsupported capture sample rate"
    }
    require(playbackSampleRateHz in 8000..48000) {
      "Unsupported playback sample rate"
    }
    require(channelCount == 1) { "Realtime voice session only supports mono PCM" }
    check(
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    ) { "Microphone permission is not granted" }
    check(
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
        ) == PackageManager.PERMISSION_GRANTED
    ) { "Audio settings permission is not granted; rebuild the Android app" }

    val t0 = System.currentTimeMillis()
    Log.i(
        TAG,
        "startSession begin capture=$captureSampleRateHz playback=$playbackSampleRateHz"
    )
    val openGeneration: Int
    synchronized(stateLock) {
      // Ends any previous session first, so a second start replaces the old session instead of
      // running beside it.
      teardown(restoreAudio = true, closeStream = true)
      openGeneration = ++generation
      captureRate = captureSampleRateHz
      playbackRate = playbackSampleRateHz
      savedAudioMode = audioManager.mode
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        savedCommDevice = audioManager.communicationDevice
      }
      // Set before entering communication mode so that the failure path's teardown restores focus
      // and the saved mode.
      modeOverridden = true
      audioFocus.requestFocus()
      check(enterCommunicationMode()) {
        teardown(restoreAudio = true, closeStream = true)
        "Unable to enter Android communication audio mode"
      }
      markDeviceChange()
      // Set before the unlocked open so that a stopSession during the open clears it and the check
      // below cancels the start.
      running = true
      openedAtMs = System.currentTimeMillis()
      lastActivityMs = openedAtMs
    }
    // Shadows the field; this number ties the new stream's callbacks to it.
    val streamSeq = streamSeq.incrementAndGet()
    val stream =
        try {
          openStreams(captureSampleRateHz, playbackSampleRateHz, openGeneration, streamSeq)
        } catch (e: Throwable) {
          Log.e(TAG, "openStreams failed after ${System.currentTimeMillis() - t0}ms", e)
          synchronized(stateLock) {
            // If another start has already taken over, tearing down here would destroy that newer
            // session.
            if (generation == openGeneration) {
              teardown(restoreAudio = true, closeStream = true)
            }
          }
          throw e
        }
    val status: Map<String, Any?>
    synchronized(stateLock) {
      // Stopped or restarted while the open ran unlocked. The orphan stream is closed on
      // openExecutor so the close does not run under stateLock.
      if (!running || generation != openGeneration) {
        openExecutor.execute { runCatching { stream.close() } }
        throw IllegalStateException("Realtime audio session start was cancelled")
      }
      // Mode is checked again because the open ran without the lock.
      check(enterCommunicationMode()) {
        openExecutor.execute { runCatching { stream.close() } }
        teardown(restoreAudio = true, closeStream = true)
        "Android communication audio mode was lost"
      }
      markDeviceChange()
      applyPreferredInput(stream)
      activeStream = stream
      lastActivityMs = System.currentTimeMillis()
      startWatchdog()
      routeMonitor.start()
      status = currentStatus()
    }
    // Workers start after this method returns. startWorkers rechecks generation and streamSeq
    // because a stop or recovery may have happened in between.
    recoveryScheduler.execute { startWorkers(openGeneration, streamSeq) }
    Log.i(
        TAG,
        "startSession returned in ${System.currentTimeMillis() - t0}ms gen=$openGeneration"
    )
    return status
  }

  fun stopSession() {
    Log.i(TAG, "stopSession")
    val staleStream =
        synchronized(stateLock) { teardown(restoreAudio = true, closeStream = false) }
    staleStream?.let { openExecutor.execute { runCatching { it.close() } } }
  }

  fun writePlayback(audio: ByteArray) {
    // The queue is fetched under the lock but filled outside it, so a slow enqueue never holds
    // stateLock.
    val queue =
        synchronized(stateLock) {
          check(running) { "Realtime audio session has not started" }
          activeStream?.playback() ?: error("Realtime audio playback is unavailable")
        }
    queue.enqueue(audio)
  }

  fun flushPlayback() {
    synchronized(stateLock) {
      if (!running) return
      activeStream?.playback()?.flush()
    }
  }

  fun release() {
    stopSession()
    // After shutdownNow both executors reject new tasks, so a later startSession fails when it
    // submits its open.
    recoveryScheduler.shutdownNow()
    openExecutor.shutdownNow()
  }

  /** Intentionally a no-op. */
  fun endPlayback() {}

  private fun openStreams(
      captureRate: Int,
      playbackRate: Int,
      openGeneration: Int,
      streamSeq: Int
  ): AudioStream {
    // A second open while one is still in flight fails immediately instead of queueing behind it.
    if (!openInFlight.compareAndSet(false, true)) {
      throw IllegalStateException(
          "麦克风仍在打开中（上次可能卡在系统音频栈），请完全退出应用后重试"
      )
    }
    val task =
        openExecutor.submit<AudioStream> {
          StreamFactory.create(
              captureRate,
              playbackRate,
              openGeneration,
              { onCaptureEvent(streamSeq, it) },
              { onCaptureError(streamSeq, it) }
          )
        }
    try {
      val stream = task.get(5000, TimeUnit.MILLISECONDS)
      openInFlight.set(false)
      return stream
    } catch (error: Throwable) {
      val timedOut = error is TimeoutException
      // A timed-out or still-running task may hold the device, so awaitStaleOpen waits for it,
      // closes what it opened and clears the flag; a task that already failed clears it here.
      if (timedOut || !task.isDone) {
        openExecutor.execute { awaitStaleOpen(task) }
      } else {
        openInFlight.set(false)
      }
      // An ExecutionException is unwrapped, so callers see the factory's own exception.
      throw if (timedOut) {
        IllegalStateException(
            "Audio device open timed out after 5000ms (check logcat ${TAG} for last open step)"
        )
      } else {
        (error as? ExecutionException)?.cause ?: error
      }
    }
  }

  private fun awaitStaleOpen(task: Future<AudioStream>) {
    // Waits up to 30 more seconds. If the open finishes, the unused stream is closed. If it fails
    // or times out, the task is cancelled with interruption. The flag is cleared in every case.
    runCatching { task.get(30, TimeUnit.SECONDS).close() }.onFailure { task.cancel(true) }
    openInFlight.set(false)
    Log.w(TAG, "stale audio open finished; openInFlight cleared")
  }

  private fun scheduleRecovery(reason: String) {
    synchronized(stateLock) { queueRecovery(reason) }
  }

  /**
   * Caller must hold stateLock. Each call cancels the pending recovery and reschedules 120 ms
   * ahead. For example, events at 0, 50 and 100 ms produce one recovery at about 220 ms, carrying
   * the last reason.
   */
  private fun queueRecovery(reason: String) {
    if (!running || shouldSuppressRecovery(reason)) return
    pendingRecovery?.cancel(false)
    pendingRecovery =
        recoveryScheduler.schedule({ recoverStream(reason) }, RECOVERY_DEBOUNCE_MS,
            TimeUnit.MILLISECONDS)
  }

  private fun recoverStream(reason: String) {
    val startedAtNs = System.nanoTime()
    val priorStream: AudioStream?
    val openGeneration: Int
    val openCaptureRate: Int
    val openPlaybackRate: Int
    synchronized(stateLock) {
      // Cleared first so that the watchdog and queueRecovery can schedule again while this
      // recovery runs.
      pendingRecovery = null
      if (!running) return
      openGeneration = generation
      openCaptureRate = captureRate
      openPlaybackRate = playbackRate
      // Moves the sequence on so callbacks from the stream being closed are ignored.
      streamSeq.incrementAndGet()
      priorStream = activeStream
      activeStream = null
      enterCommunicationMode()
      markDeviceChange()
    }
    // Closed outside the lock because close may block.
    priorStream?.let { prior -> runCatching { prior.close() } }

    val streamSeq = streamSeq.incrementAndGet()
    val stream =
        try {
          openStreams(openCaptureRate, openPlaybackRate, openGeneration, streamSeq)
        } catch (error: Throwable) {
          Log.e(TAG, "recover open failed reason=$reason", error)
          synchronized(stateLock) {
            // A stopped or newer session owns the state, so this recovery leaves it untouched and
            // reports nothing.
            if (generation != openGeneration || !running) return
            teardown(restoreAudio = true, closeStream = true)
          }
          // Runs outside the lock after teardown; the session is already over, so the error is
          // marked not recoverable.
          onError(
              mapOf(
                  "generation" to openGeneration,
                  "code" to "android_audio_recovery_failed",
                  "message" to (error.message ?: "Android audio recovery failed"),
                  "recoverable" to false
              )
          )
          return
        }

    synchronized(stateLock) {
      if (!running || generation != openGeneration) {
        openExecutor.execute { runCatching { stream.close() } }
        return
      }
      enterCommunicationMode()
      markDeviceChange()
      applyPreferredInput(stream)
      activeStream = stream
      lastActivityMs = System.currentTimeMillis()
    }

    // A worker start failure goes through onCaptureError, which queues another recovery if this
    // stream is still current.
    try {
      stream.startWorkers()
    } catch (error: Throwable) {
      Log.e(TAG, "recover startWorkers failed reason=$reason", error)
      onCaptureError(streamSeq, error)
      return
    }

    // Capability and route callbacks run while stateLock is held.
    synchronized(stateLock) {
      if (!running || generation != openGeneration) return
      markDeviceChange()
      lastActivityMs = System.currentTimeMillis()
      val status = currentStatus()
      onCapabilities(status)
      // Duration comes from nanoTime, so a wall-clock change cannot skew it.
      onRouteChanged(
          status +
              mapOf(
                  "reason" to reason,
                  "recoveryDurationMs" to ((System.nanoTime() - startedAtNs) / 1_000_000)
              )
      )
    }
  }

  /**
   * Ticks once per second. With the last activity at t=0, the first tick at or past 2500 ms (about
   * t=3 s) queues "capture-stall". lastActivityMs is then reset, so the next stall needs another
   * 2500 ms.
   */
  private fun startWatchdog() {
    cancelWatchdog()
    lastActivityMs = System.currentTimeMillis()
    stallWatchdog =
        recoveryScheduler.scheduleWithFixedDelay(
            {
              synchronized(stateLock) {
                // Skips while a recovery is already pending, so stalls do not keep pushing the
                // debounce back.
                if (!running || pendingRecovery != null) return@scheduleWithFixedDelay
                if (System.currentTimeMillis() - lastActivityMs >= STALL_TIMEOUT_MS) {
                  lastActivityMs = System.currentTimeMillis()
                  queueRecovery("capture-stall")
                }
              }
            },
            1L,
            1L,
            TimeUnit.SECONDS
        )
  }

  private fun cancelWatchdog() {
    stallWatchdog?.cancel(false)
    stallWatchdog = null
  }

  /** @return previous stream for async close; null when caller closed it. */
  private fun teardown(restoreAudio: Boolean, closeStream: Boolean): AudioStream? {
    // Caller must hold stateLock. Scheduled work is cancelled before running is cleared so none of
    // it starts a new stream afterwards.
    pendingRecovery?.cancel(false)
    pendingRecovery = null
    cancelWatchdog()
    routeMonitor.stop()
    running = false
    // Late callbacks from the torn-down stream no longer match and are dropped.
    streamSeq.incrementAndGet()
    val stream = activeStream
    activeStream = null
    if (closeStream) {
      stream?.let { runCatching { it.close() } }
    }
    // Restores in this order: focus, default routing, communication device, then audio mode. The
    // saved device is reapplied only if a device with the same id is still available.
    if (restoreAudio && modeOverridden) {
      audioFocus.abandonFocus()
      deviceRouter.restoreDefault()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        runCatching { audioManager.clearCommunicationDevice() }
        savedCommDevice?.let { saved ->
          runCatching {
            if (audioManager.availableCommunicationDevices.any { it.id == saved.id }) {
              audioManager.setCommunicationDevice(saved)
            }
          }
        }
      }
      savedAudioMode?.let {
        runCatching { audioManager.mode = it }
      }
    }
    // Reset even when restoreAudio is false, so a later teardown cannot restore stale values.
    modeOverridden = false
    savedAudioMode = null
    savedCommDevice = null
    captureRate = 0
    playbackRate = 0
    lastActivityMs = 0
    openedAtMs = 0
    settleUntilMs = 0
    return if (closeStream) null else stream
  }

  private fun enterCommunicationMode(): Boolean {
    runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION }
        .onFailure { Log.w(TAG, "set MODE_IN_COMMUNICATION failed: ${it.message}") }
    // Reads the mode back because the set can be ignored without throwing; callers get false
    // instead of an exception.
    val entered = audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
    if (!entered) {
      Log.w(
          TAG,
          "MODE_IN_COMMUNICATION rejected; actual=${audioManager.mode}"
      )
    }
    return entered
  }

  private fun applyPreferredInput(stream: AudioStream) {
    runCatching { deviceRouter.applyPreferredInput(stream.capture()) }
        .onFailure { Log.w(TAG, "applyPreferredInput failed: ${it.message}") }
  }

  private fun markDeviceChange() {
    // A settle window is opened only when the router reports the preferred device routed. An
    // exception counts as not routed.
    if (runCatching { deviceRouter.preferredDeviceRouted() }.getOrDefault(false)) {
      settleUntilMs = System.currentTimeMillis() + DEVICE_SETTLE_MS
    }
  }

  private fun shouldSuppressRecovery(reason: String): Boolean {
    val now = System.currentTimeMillis()
    // Example: the settle window ends at now+1200. A "route…" reason at +500 is suppressed; a
    // "stream-failure:…" reason is not.
    if (now < settleUntilMs &&
        (reason == "communication-device" ||
            reason.startsWith(VOIP_SUPPRESSED_REASON_PREFIX) ||
            reason.startsWith("route"))) return true
    // A value of 0 means no session is open, so there is no startup window to apply.
    if (openedAtMs <= 0L) return false
    val elapsed = now - openedAtMs
    // Opened at 0: a "device-…" reason at 2000 ms is suppressed, but at 3000 ms it is allowed.
    if (elapsed >= STARTUP_SUPPRESSION_MS) return false
    return reason.startsWith(VOIP_SUPPRESSED_REASON_PREFIX) ||
        reason == "communication-device" ||
        reason.startsWith("route")
  }

  private fun onCaptureEvent(streamSeq: Int, event: Map<String, Any?>) {
    synchronized(callbackLock) {
      // Only the check is locked; the timestamp is volatile and the callback runs outside the
      // lock.
      if (!running || this.streamSeq.get() != streamSeq) return
    }
    lastActivityMs = System.currentTimeMillis()
    onCapture(event)
  }

  private fun onCaptureError(streamSeq: Int, error: Throwable) {
    synchronized(stateLock) {
      if (!running || this.streamSeq.get() != streamSeq) return
      // The reason is the message cut to 80 characters with spaces turned into hyphens, so "read
      // failed" gives "stream-failure:read-failed". A null message falls back to the class name.
      // No suppression rule matches this prefix.
      queueRecovery(
          "stream-failure:${error.message?.take(80)?.replace(' ', '-') ?: error.javaClass.simpleName}"
      )
    }
  }

  private fun startWorkers(openGeneration: Int, streamSeq: Int) {
    val stream: AudioStream?
    synchronized(stateLock) {
      if (!running || generation != openGeneration) return
      if (this.streamSeq.get() != streamSeq) return
      stream = activeStream
    }
    // Null when a recovery has already taken the stream.
    if (stream == null) return
    try {
      Log.i(TAG, "startWorkers begin gen=$openGeneration stream=$streamSeq")
      stream.startWorkers()
      synchronized(stateLock) {
        // The session may have changed while the workers started outside the lock.
        if (!running || generation != openGeneration) return
        if (this.streamSeq.get() != streamSeq) return
        markDeviceChange()
        lastActivityMs = System.currentTimeMillis()
        onCapabilities(currentStatus())
      }
      Log.i(TAG, "startWorkers ok gen=$openGeneration")
    } catch (error: Throwable) {
      Log.e(TAG, "startWorkers failed gen=$openGeneration", error)
      onCaptureError(streamSeq, error)
    }
  }

  /**
   * Callers must have set activeStream; requireNotNull throws otherwise.
   */
  private fun currentStatus(): Map<String, Any?> =
      CaptureStatus.create(
          generation,
          captureRate,
          playbackRate,
          audioManager,
          requireNotNull(activeStream)
      )

  private companion object {
    const val TAG = "NimbusRealtimeAudio"
    const val RECOVERY_DEBOUNCE_MS = 120L
    const val STALL_TIMEOUT_MS = 2500L
    const val DEVICE_SETTLE_MS = 1200L
    const val STARTUP_SUPPRESSION_MS = 3000L
    // Prefix that shouldSuppressRecovery checks for, in both the settle and startup windows.
    const val VOIP_SUPPRESSED_REASON_PREFIX = "device-"
  }
}
