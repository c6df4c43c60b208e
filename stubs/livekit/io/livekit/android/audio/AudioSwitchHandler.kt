// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media.
// Audio routing itself is the real com.twilio.audioswitch.AudioSwitch.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioDeviceChangeListener
import com.twilio.audioswitch.AudioSwitch

/** Audio routes over AudioSwitch; the room starts it on connect and stops it on disconnect. */
class AudioSwitchHandler(private val context: Context) {
    var preferredDeviceList: List<Class<out AudioDevice>>? = null

    private var listener: AudioDeviceChangeListener? = null
    private var audioSwitch: AudioSwitch? = null

    fun registerAudioDeviceChangeListener(listener: AudioDeviceChangeListener) {
        this.listener = listener
    }

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices ?: emptyList()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    @Synchronized fun start() {
        if (audioSwitch != null) return
        val switch = preferredDeviceList?.let { AudioSwitch(context, preferredDeviceList = it) } ?: AudioSwitch(context)
        audioSwitch = switch
        switch.start { devices, selected -> listener?.invoke(devices, selected) }
        switch.activate()
    }

    @Synchronized fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
