/*
 * Covers the preference screen opened from the menu. The music and effect volume bars are stored
 * in the "Sound" preferences and read back after a new process. The music chains its tracks, stops
 * when the screen pauses and comes back when it resumes, which is checked through private fields
 * of Sound read by reflection.
 */
package net.garsavan.dubois.roboforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	private static ActivityController<PrefActivity> fromTheMenu() {
		MissionActivity start = Robo.missions(0);
		shadowOf(start).clickMenuItem(R.id.prefmenu);
		// The intent the menu started is given to a new controller, and setup brings the screen up
		// to resumed.
		return Robolectric.buildActivity(PrefActivity.class, shadowOf(start).getNextStartedActivity()).setup();
	}

	@Test
	public void volumesChangedThenReadBackAfterANewStart() throws Exception {
		PrefActivity pref = fromTheMenu().get();
		SeekBar music = pref.findViewById(R.id.valueMusic);
		SeekBar effect = pref.findViewById(R.id.valueEffect);
		// Both volumes start at 100; dragging to 30% and 60% of the bar stores 30 and 60.
		assertEquals(100, music.getProgress());
		assertEquals(100, effect.getProgress());
		Robo.drag(music, 0.3f);
		Robo.drag(effect, 0.6f);
		SharedPreferences sound = pref.getSharedPreferences("Sound", Context.MODE_PRIVATE);
		assertEquals(30, sound.getInt("Music", 0));
		assertEquals(60, sound.getInt("Effect", 0));

		Robo.newProcess();
		pref = fromTheMenu().get();
		assertEquals(30, ((SeekBar) pref.findViewById(R.id.valueMusic)).getProgress());
		assertEquals(60, ((SeekBar) pref.findViewById(R.id.valueEffect)).getProgress());
	}

	@Test
	public void tracksFollowOneAnotherAndStopWithTheScreen() throws Exception {
		ActivityController<PrefActivity> pref = fromTheMenu();
		Object sound = Robo.field(Sound.class, "sound");
		// One player is playing while the next one is already prepared.
		MediaPlayer playing = (MediaPlayer) Robo.field(sound, "currentMusic");
		MediaPlayer prepared = (MediaPlayer) Robo.field(sound, "nextMusic");
		assertTrue(playing.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // a track lasts a second here
		// Once the first track ends, the prepared player takes over, a new one is prepared, and
		// the track number becomes 2.
		assertSame(prepared, Robo.field(sound, "currentMusic"));
		assertTrue(prepared.isPlaying());
		assertNotSame(prepared, Robo.field(sound, "nextMusic"));
		assertEquals(2, Robo.field(sound, "currentId"));

		// Pausing stops the current player, and resuming starts the same one again.
		pref.pause();
		assertFalse(prepared.isPlaying());
		pref.resume();
		assertTrue(prepared.isPlaying());

		// the players released, then the screen left and shown again: the music comes back
		Sound.close();
		pref.pause().stop().restart().resume();
		assertTrue(((MediaPlayer) Robo.field(sound, "currentMusic")).isPlaying());
	}
}
