// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media.
package io.livekit.android.audio

import java.nio.ByteBuffer

/** A capture post-processor. The stand-in has no audio: it only initialises the processor. */
interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

data class AudioProcessorOptions(
    val capturePostProcessor: AudioProcessorInterface? = null,
    val capturePostBypass: Boolean = false,
)

class AudioProcessingController internal constructor(
    internal var capturePostProcessor: AudioProcessorInterface?,
) {
    internal var bypass = false

    fun setCapturePostProcessing(processing: AudioProcessorInterface?) { capturePostProcessor = processing }

    fun setBypassForCapturePostProcessing(bypass: Boolean) { this.bypass = bypass }
}
