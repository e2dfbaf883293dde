package app.audio

import android.Manifest
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Expo's part, for a try by hand (see the README): loads the module that expo-module.config.json
 * names, calls its functions by name with the -Dmic and -Dplay files, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class RealtimeAudioExample {
  @Test
  fun run() {
    val mic = File(System.getProperty("mic")).readBytes()
    val play = File(System.getProperty("play")).readBytes()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
    val microphone = PacedMicrophone(mic)
    ShadowAudioRecord.setSourceProvider { microphone }
    val speaker = ByteArrayOutputStream()
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(speaker) { speaker.write(data) } }
    val captured = ByteArrayOutputStream()
    val workersRun = CountDownLatch(1)

    val config = JSONObject(File("expo-module.config.json").readText())
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(app) { name, body ->
      val audio = body?.get("audio") as? ByteArray
      if (name == "onCaptureAudio" && audio != null) synchronized(captured) { captured.write(audio) }
      if (name == "onCapabilitiesChanged") workersRun.countDown()
      println("event $name ${body?.mapValues { (_, v) -> if (v is ByteArray) "${v.size} bytes" else v }}")
    }
    val js = module.definition()
    fun call(name: String, vararg args: Any?) = println(
      "$name -> " + runCatching { js.call(name, *args) }.fold({ "$it" }, { "error: ${it.message}" }),
    )

    call("startSession", 16000, 24000, 20)
    // As a JavaScript caller does, playback waits until the session's workers run.
    workersRun.await(5, TimeUnit.SECONDS)
    play.asList().chunked(4800).forEach { call("writePlayback", it.toByteArray()) }
    call("endPlayback")
    val deadline = System.currentTimeMillis() + mic.size / 32 + 5000
    while (System.currentTimeMillis() < deadline &&
      (synchronized(speaker) { speaker.size() } < play.size || synchronized(captured) { captured.size() } < mic.size)
    ) {
      Thread.sleep(50)
    }
    call("stopSession")
    js.destroy()

    fun crc(bytes: ByteArray) = "%08x".format(CRC32().apply { update(bytes) }.value)
    val spoken = synchronized(speaker) { speaker.toByteArray() }
    val heard = synchronized(captured) { captured.toByteArray() }.take(mic.size).toByteArray()
    println("speaker: ${spoken.size} bytes crc32 ${crc(spoken)}; play file: ${play.size} bytes crc32 ${crc(play)}")
    println("captured: first ${heard.size} bytes crc32 ${crc(heard)}; mic file: ${mic.size} bytes crc32 ${crc(mic)}")
  }
}
