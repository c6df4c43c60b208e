package ru.garveto.next.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebmAlphaTest {
    private fun resource(name: String) = javaClass.getResourceAsStream("/stickers/$name")!!.readBytes()

    /**
     * Both files are ffmpeg's libvpx-vp9 yuva420p output of three 32×24 frames at 10 fps: alpha.webm
     * written to a file, alpha-live.webm to a pipe (Segment of unknown size).
     */
    @Test fun readsVp9FramesWithTheirAlphaFrames() {
        for (name in listOf("alpha.webm", "alpha-live.webm")) {
            val clip = WebmAlpha.parse(resource(name))!!
            assertEquals(name, 32 to 24, clip.width to clip.height)
            assertEquals(name, listOf(0L, 100_000L, 200_000L), clip.frames.map { it.timeUs })
            for (f in clip.frames) {
                // Every VP9 frame starts with frame_marker 0b10, the colour frame and the alpha frame alike.
                assertEquals(name, 0x80, f.color[0].toInt() and 0xC0)
                assertEquals(name, 0x80, f.alpha!![0].toInt() and 0xC0)
            }
        }
    }

    @Test fun notAWebmIsNull() {
        assertNull(WebmAlpha.parse("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray()))
        // A file cut short: an element runs past the end of the bytes.
        assertNull(WebmAlpha.parse(resource("alpha.webm").let { it.copyOf(it.size - 10) }))
    }
}
