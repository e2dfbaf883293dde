package app.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

internal object CaptureStatus {
  fun create(
    generation: Int,
    captureRate: Int,
    playbackRate: Int,
    audioManager: AudioManager,
    stream: AudioStream,
  ): Map<String, Any?> = mapOf(
    "generation" to generation,
    "sampleRate" to captureRate,
    "playbackSampleRate" to playbackRate,
    "audioMode" to modeName(audioManager.mode),
    "inputDevice" to deviceName(stream.capture().preferredDevice),
    "communicationDevice" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      deviceName(audioManager.communicationDevice)
    } else {
      null
    },
  )

  private fun modeName(mode: Int) = when (mode) {
    AudioManager.MODE_NORMAL -> "normal"
    AudioManager.MODE_RINGTONE -> "ringtone"
    AudioManager.MODE_IN_CALL -> "in-call"
    AudioManager.MODE_IN_COMMUNICATION -> "in-communication"
    AudioManager.MODE_CALL_SCREENING -> "call-screening"
    else -> "mode-$mode"
  }

  private fun deviceName(device: AudioDeviceInfo?) = when (device?.type) {
    null -> null
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin-mic"
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired-headset"
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired-headphones"
    AudioDeviceInfo.TYPE_USB_HEADSET -> "usb-headset"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth-sco"
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth-a2dp"
    AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble-headset"
    else -> "device-${device.type}"
  }
}
