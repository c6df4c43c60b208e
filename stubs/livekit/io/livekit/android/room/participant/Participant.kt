// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media: turning the
// microphone or camera on publishes (or unmutes) a publication on the server, off mutes it.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

open class Participant internal constructor(internal val room: Room, identity: Identity?) {
    @JvmInline value class Identity(val value: String)

    @Volatile var identity: Identity? = identity
        internal set

    /** Publications by sid. */
    internal val publications = LinkedHashMap<String, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(publications) { publications.values.firstOrNull { it.source == source } }

    val audioTrackPublications: List<Pair<TrackPublication, AudioTrack?>>
        get() = synchronized(publications) {
            publications.values.filter { it.kind == Track.Kind.AUDIO }.map { it to it.track as? AudioTrack }
        }
}

class RemoteParticipant internal constructor(room: Room, identity: Identity) : Participant(room, identity)

class LocalParticipant internal constructor(room: Room) : Participant(room, null) {

    suspend fun setMicrophoneEnabled(enabled: Boolean) = setEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean) = setEnabled(Track.Source.CAMERA, enabled)

    private fun setEnabled(source: Track.Source, enabled: Boolean) {
        val pub = getTrackPublication(source)
        if (pub == null) {
            if (!enabled) return
            // The stub makes up the sid on the client and publishes at once, whereas in LiveKit
            // the server assigns a track's sid when it answers the publish request.
            val sid = "TR_" + UUID.randomUUID().toString().replace("-", "").take(12)
            val track = if (source == Track.Source.MICROPHONE) LocalAudioTrack(sid) else LocalVideoTrack(sid)
            synchronized(publications) { publications[sid] = LocalTrackPublication(sid, source, track) }
            room.send(buildJsonObject {
                put("type", "publish")
                put("track", buildJsonObject {
                    put("sid", sid)
                    put("source", source.name.lowercase())
                    put("kind", track.kind.name.lowercase())
                    put("muted", false)
                })
            })
            if (source == Track.Source.MICROPHONE) room.captureStarted()
        } else if (pub.muted == enabled) {
            pub.muted = !enabled
            room.send(buildJsonObject { put("type", "mute"); put("sid", pub.sid); put("muted", !enabled) })
        }
    }
}
