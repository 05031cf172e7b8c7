package net.garsavan.dubois.roboforest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.garsavan.dubois.roboforest.map.Coord;
import net.garsavan.dubois.roboforest.mission.Mission;
import net.garsavan.dubois.roboforest.player.Player;
import net.garsavan.dubois.roboforest.score.ScoreList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a fresh app start, the main looper, and what a user sees. */
public class Robo {

	/** Forgets what the process kept in static fields, as a new start of the app would, and sets the media. */
	public static void newProcess() throws Exception {
		set(Player.class, "loaded", false);
		set(Player.class, "current", null);
		set(Sound.class, "sound", null);
		set(ScoreList.class, "scoreList", null);
		// Volumes are static and would otherwise carry over from an earlier test.
		Sound.musicVolume = 100;
		Sound.effectVolume = 100;
		Start.media();
	}

	/**
	 * Static fields only: the receiver is null. Private fields included.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A private field's value, static when o is a class */
	public static Object field(Object o, String name) throws Exception {
		Class<?> type = o instanceof Class ? (Class<?>) o : o.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() runs create, start and resume. The idle then delivers what they posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Tab index of the mission screen's TabHost. 2 is the random map tab.
	 */
	public static MissionActivity missions(int tab) {
		MissionActivity a = start(MissionActivity.class, null);
		((TabHost) a.findViewById(R.id.tabhost_mission)).setCurrentTab(tab);
		idle();
		return a;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work included), at most 20 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// 2000 tries of 10 ms make the 20 s. The sleep lets background threads work, and idle
		// delivers what they posted to the main looper.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("still waiting");
	}

	/** A touch on the seek bar at that fraction of its length */
	public static void drag(SeekBar bar, float fraction) {
		long t = SystemClock.uptimeMillis();
		// x lies within the padded track. With width 200 and paddings of 10: 10 + 0.8 * 180 = 154.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// Down and up at the same x, 10 ms apart, at mid-height: a tap, not a drag across.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		idle();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The activity that the app asked to start last, built and shown. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Null when the app started nothing.
		return intent == null ? null : start(activityClass(intent), intent);
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// An unknown class fails the test rather than throwing a checked exception.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A game view playing the mission that the string describes (Mission.decode's form). */
	public static GameView game(String mission) {
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		view.setMission(Mission.decode(RuntimeEnvironment.getApplication(), mission));
		return view;
	}

	/** Towers on four tiles of the ring that starts at x: the pattern of the rate rune. */
	static int[] rateRing(GameView g, int x) {
		// Each step goes from the previous tile in direction d, so ring holds the six tiles
		// reached. Tiles 0 and 3 stay free.
		Coord c = g.defenseMap.coord;
		int[] ring = new int[6];
		int p = x;
		for (int d = 0; d < 6; d++)
			ring[d] = p = c.next(p, d);
		for (int i : new int[] { 1, 2, 4, 5 })
			g.tower.addTower(ring[i]);
		return ring;
	}
}
