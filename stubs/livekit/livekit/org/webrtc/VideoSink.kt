// Stand-in for the WebRTC build the LiveKit Android SDK ships (livekit.org.webrtc): no media, so a
// sink only marks where video would be drawn.
package livekit.org.webrtc

interface VideoSink
