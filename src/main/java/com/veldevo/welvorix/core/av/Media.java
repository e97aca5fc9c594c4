/*
 * Base for audio handling that sorts incoming packets into one playback track per sender and keeps
 * mute, pause, close and speaker state. addPacket may be called from several threads: the track
 * map is guarded by its own lock, while speaker changes are guarded by the object's lock.
 */
package com.veldevo.welvorix.core.av;

import app.storage.Log;
import app.stream.codec.FrameQueue;
import app.stream.codec.PcmBuffer;
import app.welvorix.data.codec.SenderTarget;
import app.session.audio.AndroidPeerTrack;

import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.HashMap;
import java.util.Map;

public abstract class Media {
	public enum Mode {
		CAST, CALL_SPEAKER_ON, CALL_SPEAKER_OFF
	}

	public RoomLogic logic = null;

	/**
	 * peer tracks by sender id
	 */
	public final Map<Long, FrameQueue> peerTracks = new HashMap<>();

	public int sessionCount = 1;

	public int index = 0;

	public boolean muted = false;

	public boolean paused = false;

	public boolean closed = false;

	public boolean speakerOn = false;

	public boolean speakerChanged = false;

	public Media() {
		Mode mode = Mode.CAST;
	}

	/**
	 * Looks up or creates the sender's track under the map lock, then queues the packet and starts
	 * the track outside it; the packet must be a PcmBuffer or the cast throws.
	 */
	public void addPacket(SenderTarget st) {
		FrameQueue soundTrack = null;
		synchronized (peerTracks) {
			long key = st.senderId;
			if (peerTracks.containsKey(key) == false) {
				soundTrack = new AndroidPeerTrack(key);
				peerTracks.put(key, soundTrack);
			} else {
				soundTrack = peerTracks.get(key);
			}
		}
		// A rejected packet is dropped and only logged; the track is still started.
		if (soundTrack.queue.offer((PcmBuffer) st) == false) {
			if (Log.isEnabled()) {
				Log.debug("PeerTrack", "offer failure...");
			}
		}
		soundTrack.start2();
	}

	/**
	 * speakerChanged becomes true only on a switch from on to off, and nothing here resets it.
	 */
	public void setSpeakerOn(boolean speakerOn) {
		synchronized (this) {
			if (this.speakerOn && !speakerOn) {
				this.speakerChanged = true;
			}
			this.speakerOn = speakerOn;
		}
	}

}//class
