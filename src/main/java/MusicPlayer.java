/*
 * Plays the game's MIDI music through the MMAPI. initPlayers creates one Player per resource id
 * loaded via Game.loadBytes; playLooped stops the current player, reloads if the slot is empty and
 * starts the chosen one from the beginning. stopCurrent closes the player and nulls its slot;
 * enabled gates both play methods and toggleMute flips it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	public static boolean enabled;
	public static Player[] players;
	public static int currentIndex = -1;
	public static int lastIndex = -1;
	public static long lastPosition = 0;
	public static int volume = 100;

	public static final int[] midiResources = {536870912};

	public static void initPlayers() {
		try {
			if (players == null) {
				players = new Player[midiResources.length];
			}
			for (int i = 0; i < midiResources.length; i++) {
				byte[] midiData = Game.loadBytes(midiResources[i]);
				ByteArrayInputStream bais = new ByteArrayInputStream(midiData);
				// One failing resource ends the loop through the catch, leaving later slots as
				// they were.
				players[i] = Manager.createPlayer(bais, "audio/midi");
				bais.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playSound(int index) {
		if (!enabled) {
			return;
		}
		// A loop count of -1 repeats the track until it is stopped.
		playLooped(index, -1);
	}

	public static void playLooped(int index, int loopCount) {
		if (!enabled) {
			return;
		}
		stopCurrent();
		try {
			// stopCurrent has just nulled the slot it closed, so replaying the same index
			// recreates every player through initPlayers.
			if (players == null || players[index] == null) {
				initPlayers();
			}
			if (players[index] != null) {
				currentIndex = index;
				players[index].realize();
				players[index].prefetch();
				players[index].setLoopCount(loopCount);
				players[index].setMediaTime(0);
				players[index].start();
				// The calling thread is blocked for 300 ms after start.
				Thread.sleep(300);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopCurrent() {
		try {
			if (currentIndex != -1 && players[currentIndex] != null) {
				lastIndex = currentIndex;
				lastPosition = players[currentIndex].getMediaTime();
				players[currentIndex].stop();
				players[currentIndex].close();
				players[currentIndex] = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isPlaying(int index) {
		// players must already exist, or this throws NullPointerException.
		return players[index] != null && players[index].getState() == Player.STARTED;
	}

	public static void toggleMute() {
		enabled = !enabled;
		if (enabled) {
			playSound(0);
		} else {
			stopCurrent();
		}
	}
}
