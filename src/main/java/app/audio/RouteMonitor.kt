package app.audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

internal class RouteMonitor(
  private val audioManager: AudioManager,
  private val onChange: (String) -> Unit,
) {
  private var deviceCallback: AudioDeviceCallback? = null
  private var communicationListener: AudioManager.OnCommunicationDeviceChangedListener? = null

  fun start() {
    // Drops any earlier registration so repeated starts do not report twice.
    stop()
    val callback = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        onChange("device-added")
      }

      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        onChange("device-removed")
      }
    }
    deviceCallback = callback
    runCatching { audioManager.registerAudioDeviceCallback(callback, null) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val listener = AudioManager.OnCommunicationDeviceChangedListener {
        onChange("communication-device")
      }
      communicationListener = listener
      runCatching { audioManager.addOnCommunicationDeviceChangedListener(Runnable::run, listener) }
    }
  }

  fun stop() {
    deviceCallback?.let { runCatching { audioManager.unregisterAudioDeviceCallback(it) } }
    deviceCallback = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      communicationListener?.let {
        runCatching { audioManager.removeOnCommunicationDeviceChangedListener(it) }
      }
    }
    communicationListener = null
  }
}
