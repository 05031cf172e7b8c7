/*
 * Plays sound effects and background music through one shared instance that load makes. Each
 * effect has its own MediaPlayer, keyed by resource id. Music uses a current player and a prepared
 * next one; each completion swaps them and prepares the track after, cycling through the albums.
 * Volumes are static percentages that are read from and saved to private preferences.
 */
package net.garsavan.dubois.roboforest;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.HashMap;

public class Sound implements MediaPlayer.OnCompletionListener {
	private HashMap<Integer,MediaPlayer> map;
	static int effectVolume = 100;
	static int musicVolume = 100;
	private SharedPreferences pref;
	private static final String EFFECT = "Effect";
	private static final String MUSIC = "Music";
	private static final String SOUND = "Sound";
	private Context appContext;
	private static final int[] music = {R.raw.album1,
		R.raw.album2,
		R.raw.album3,
		R.raw.album4};
	private MediaPlayer currentMusic;
	private MediaPlayer nextMusic;
	private int currentId ;
	private static Sound sound = null;
	
	/**
	 * Releases every player but keeps the shared instance; a later load makes the players again.
	 */
	static void close() {
		if (sound != null) {
			sound.doClose();
		}
	}
	
	private void doClose() {
		for (MediaPlayer player : map.values()) {
			player.release();
		}
		map.clear();
		currentMusic.release();
		currentMusic = null;
		nextMusic.release();
		nextMusic = null;
	}

	static void load(Context context) {
		if (sound == null) {
			sound = new Sound();
			sound.doLoad(context);
		} else if (sound.currentMusic == null) {
			// Released by close: the players are made again.
			sound.doLoad(context);
		} else {
			sound.doResume();
		}
	}

	static void play(int id) {
		if (sound != null) {
			MediaPlayer player = sound.map.get(id);
			if (player != null) {
				// The percentage is turned into the player scale, so effectVolume 50 gives 0.5. An
				// effect that is already playing is not restarted, so a repeat of the same sound
				// during its length is dropped.
				float volume = (1f * effectVolume) / 100;
				player.setVolume(volume,  volume);
				if (! player.isPlaying()) {
					player.start();
				}
			}
		}
	}
	
	
	Sound() {
		currentId = 0;
		map = new HashMap<Integer, MediaPlayer>();
	}

	void loadPref(Context context) {
		pref = context.getSharedPreferences(SOUND, Context.MODE_PRIVATE);
		effectVolume = pref.getInt(EFFECT, 100);
		musicVolume = pref.getInt(MUSIC, 100);
	}
	
	void doLoad(Context context) {
		// The application context is kept because onCompletion needs a context later to create the
		// next track.
		appContext = context.getApplicationContext();
		loadPref(appContext);
		// The map is empty on the first load and after doClose, so players are never created twice
		// for the same instance.
		if (map.isEmpty()) {
			for (int id : ids) {
				map.put(id, MediaPlayer.create(context, id));
			}
			currentMusic = MediaPlayer.create(context, music[currentId]);
			updateVolume();
			currentMusic.start();
			// Example: from 0, album1 plays, currentId becomes 1 and album2 is prepared as next;
			// after the last album the index wraps back to 0.
			currentId = (currentId+1)% music.length;
			this.nextMusic = MediaPlayer.create(context, music[currentId]);
			currentMusic.setOnCompletionListener(this);
		}
	}

	void savePref() {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(MUSIC, musicVolume);
		edit.putInt(EFFECT, effectVolume);
		edit.commit();
	}
	
	public static void pauseAll() {
		if (sound != null) {
			sound.pause();
		}
	}
	
	private void pause() {
		if (currentMusic != null && currentMusic.isPlaying()) {
			currentMusic.pause();
		}
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The finished player is released and the prepared one takes its place. The listener must
		// be set again on the new player, because it was created without one.
		currentMusic.release();
		this.currentMusic = nextMusic;
		updateVolume();
		currentMusic.start();
		currentId= (currentId+1)% music.length;
		this.nextMusic = MediaPlayer.create(appContext, music[currentId]);
		currentMusic.setOnCompletionListener(this);
	}

	public static void resume() {
		if (sound != null) {
			sound.doResume();
		}
		
	}

	private void doResume() {
		if (! this.currentMusic.isPlaying()) {
			this.currentMusic.start();
		}
	}

	public static void setEffectVolume(Context context, int volume) {
		if (sound != null) {
			sound.doSetEffect(context, volume);
		}
	}

	public static void setMusicVolume(Context context, int volume) {
		if (sound != null) {
			sound.doSetMusic(context, volume);
		}
	}

	private void doSetEffect(Context context, int volume) {
		// Preferences are loaded first so savePref has an editor; the effect value just loaded is
		// then overwritten.
		if (pref == null) {
			loadPref(context);
		}
		effectVolume = volume;
		savePref();
	}

	private void doSetMusic(Context context, int volume) {
		if (pref == null) {
			loadPref(context);
		}
		musicVolume = volume;
		savePref();
		// Music volume is applied at once, while effect volume is only read the next time play
		// runs.
		updateVolume();
	}

	private void updateVolume() {
		float volume = (1f * Sound.musicVolume / 100 );
		currentMusic.setVolume(volume, volume);
	}

	static final int[] ids = new int[] {
		R.raw.zap,
		R.raw.oho,
		R.raw.yes,
		R.raw.blam,
		R.raw.alerte,
		R.raw.tadaa};
	
}
