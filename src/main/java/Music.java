import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sounds on MMAPI players. The tracks are placeholders: each is a short silent WAV.
 * A machine with no sound device only loses the sound.
 */
public final class Music {

	/**
	 * Track ids index this array, so they run 0..19.
	 */
	private static Player[] players = new Player[20];
	private static byte[] silence;

	/** Starts the current track of the game (Game.bgmId) again. */
	public static final void play() {
		// A negative bgmId means no music.
		if (Game.bgmId >= 0) {
			playTrack(Game.bgmId, -1, true);
		}
	}

	public static final void stop() {
		for (int i = 0; i < players.length; i++) {
			stopTrack(i);
		}
	}

	/** Plays track id loops times (-1 forever); flag stops the other tracks first. */
	public static final void playTrack(int id, int loops, boolean flag) {
		if (!Game.musicOn) {
			return;
		}
		// Only a looping track with flag clears the others; one-shot sounds play over the music.
		if (flag && loops < 0) {
			stop();
		}
		try {
			// Stopping closes and drops the player, so a track playing again starts from a new
			// one.
			if (players[id] != null && players[id].getState() == Player.STARTED) {
				stopTrack(id);
			}
			if (players[id] == null) {
				players[id] = Manager.createPlayer(new ByteArrayInputStream(track()), "audio/x-wav");
				players[id].realize();
			}
			// Loop count 0 would be illegal for a Player, so 0 plays once; -1 loops forever.
			players[id].setLoopCount(loops == 0 ? 1 : loops);
			players[id].start();
		} catch (Throwable e) {
			// A failed player is dropped, so the next call tries again.
			players[id] = null;
		}
	}

	public static final void stopTrack(int id) {
		if (id < 0 || players[id] == null) {
			return;
		}
		try {
			players[id].stop();
			players[id].close();
		} catch (Throwable e) {
		}
		players[id] = null;
	}

	// a tenth of a second of 8 kHz 8-bit mono silence
	private static byte[] track() {
		if (silence == null) {
			int n = 800;
			silence = new byte[44 + n];
			// The 44-byte WAV header as eleven 4-byte fields; chunk tags are big-endian, sizes and
			// format fields little-endian.
			int[] header = { 0x52494646, 36 + n, 0x57415645, 0x666d7420, 16, 0x00010001, 8000, 8000, 0x00080001, 0x64617461, n };
			boolean[] little = { false, true, false, false, true, true, true, true, true, false, true };
			for (int i = 0; i < header.length; i++) {
				for (int b = 0; b < 4; b++) {
					int shift = little[i] ? b * 8 : (3 - b) * 8;
					silence[i * 4 + b] = (byte) (header[i] >> shift);
				}
			}
			for (int i = 44; i < silence.length; i++) {
				// 0x80 is the zero level of unsigned 8-bit PCM.
				silence[i] = (byte) 0x80;
			}
		}
		return silence;
	}
}
