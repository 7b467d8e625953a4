/*
 * Plays one looping MIDI track at a time through a single shared Player. The first call to play
 * creates and starts the Player; later calls only update its volume while it stays open. stopMusic
 * closes the Player and clears it, so the next play builds a new one. A volume of 0 means music is
 * off, and play then stops any track instead.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BgmPlayer {
	
	public static byte musicId;
	
	public static byte volume;
	private static Player player;
	
	static {
		player = null;
		musicId = 1;
		volume = 0;
	}

	
	private static void setVolume(int vol) {
		try {
			if (player != null) {
				VolumeControl control = (VolumeControl) player.getControl(
						"VolumeControl");
				if (control != null) {
					control.setLevel(vol);
					control.setMute(false);
				}
			}
		} catch (Exception e) {
		}
	}


	public static void play(byte music) {
		
		
		musicId = music;
		if (volume == 0) {
			stopMusic();
		} else if (player == null) {
			try {
				// Resources follow the pattern "/u/<id>m.mid", so music 1 loads "/u/1m.mid". The
				// volume is scaled by 12, so volume 5 sets level 60.
				String fileSegment = "/u/" + musicId + "m.mid";
				InputStream in = MIDPHelper.getResourceAsStream(fileSegment
						.getClass(), fileSegment);
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				player.prefetch();
				setVolume(volume * 12);
				// A loop count of -1 repeats the track until it is stopped.
				player.setLoopCount(-1);
				player.start();
				in.close();
			} catch (Exception e) {
			}
		} else {
			setVolume(volume * 12);
		}
	}

	
	public static void stop() {
		if (volume != 0) {
			stopMusic();
		}
	}

	private static void stopMusic() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					setVolume(0);
				}
				player.stop();
				player.close();
				player = null;
			} catch (Exception e) {
			}
		}
	}
}
