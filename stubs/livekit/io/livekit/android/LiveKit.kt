// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import okhttp3.OkHttpClient

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(
        overrides.okHttpClient ?: OkHttpClient(),
        overrides.audioOptions?.audioHandler,
        overrides.audioOptions?.audioProcessorOptions?.capturePostProcessor,
    )
}

data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

data class LiveKitOverrides(
    val okHttpClient: OkHttpClient? = null,
    val audioOptions: AudioOptions? = null,
)

data class AudioOptions(
    val audioHandler: AudioSwitchHandler? = null,
    val audioProcessorOptions: AudioProcessorOptions? = null,
)
