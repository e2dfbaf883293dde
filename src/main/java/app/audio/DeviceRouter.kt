package app.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Build
import android.util.Log

internal class DeviceRouter(
  private val audioManager: AudioManager,
) {
  private var preferredDevice: AudioDeviceInfo? = null
  private var savedSpeakerphone: Boolean? = null

  @Suppress("DEPRECATION")
  fun applyPreferredInput(record: AudioRecord) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val device = choose(audioManager.availableCommunicationDevices)
      preferredDevice = device
      if (device != null) {
        val result = runCatching { audioManager.setCommunicationDevice(device) }
        Log.i("NimbusRealtimeAudio", "setCommunicationDevice type=${device.type} result=$result")
      }
    } else {
      val device = choose(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList())
      preferredDevice = device
      // Without a headset a hands-free voice session plays through the speaker.
      val speaker = device == null || device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
      if (savedSpeakerphone == null) savedSpeakerphone = audioManager.isSpeakerphoneOn
      runCatching { audioManager.isSpeakerphoneOn = speaker }
    }
    val micType = when (preferredDevice?.type) {
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceInfo.TYPE_BUILTIN_MIC
      else -> preferredDevice?.type
    }
    audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
      .firstOrNull { it.type == micType }
      ?.let { record.preferredDevice = it }
  }

  @Suppress("DEPRECATION")
  fun preferredDeviceRouted(): Boolean {
    val device = preferredDevice ?: return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audioManager.communicationDevice?.id == device.id
    } else {
      audioManager.isSpeakerphoneOn == (device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }
  }

  /** The session itself restores the mode and the communication device. */
  @Suppress("DEPRECATION")
  fun restoreDefault() {
    savedSpeakerphone?.let { runCatching { audioManager.isSpeakerphoneOn = it } }
    savedSpeakerphone = null
    preferredDevice = null
  }

  /** A Bluetooth headset, else a wired or USB headset, else the built-in speaker. */
  private fun choose(devices: List<AudioDeviceInfo>): AudioDeviceInfo? =
    PREFERENCE.firstNotNullOfOrNull { types -> devices.firstOrNull { it.type in types } }

  private companion object {
    val PREFERENCE = listOf(
      setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET),
      setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET),
      setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
    )
  }
}
