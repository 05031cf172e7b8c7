/*
 * Robolectric tests of the random-map controls on the mission screen, covering size, path length
 * and resources, the preview bitmap drawn in the background, the choices kept in the "map"
 * preferences, and the game that starts from them. Each test first resets the process statics, so
 * nothing leaks between tests. Every check on a finished preview goes through preview, which waits
 * for the progress bar to hide before reading the image. Resource choices are read back through
 * Mission.getRes: a negative value is a random count, for example -4 for four, and a positive
 * value is a mask of checked boxes.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.click;
import static net.garsavan.dubois.roboforest.Robo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garsavan.dubois.roboforest.map.DefenseMap;
import net.garsavan.dubois.roboforest.mission.Mission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RandomMapTest {

	@Before
	public void newProcess() throws Exception {
		// Clears the player, sound and score-list statics and resets the media volumes, as a fresh
		// launch would, so the order of the tests cannot change their results.
		Robo.newProcess();
	}

	private static SharedPreferences map(Context c) {
		// The mission screen stores the size and length choices in this preferences file; the
		// first test reads them back under the keys "size" and "length".
		return c.getSharedPreferences("map", Context.MODE_PRIVATE);
	}

	private static Bitmap preview(MissionActivity a) throws InterruptedException {
		View progress = a.findViewById(R.id.progressBarMap);
		// Idles the main looper until the background work hides the progress bar, and fails after
		// about 20 s; the preview image is only valid after that.
		Robo.until(() -> progress.getVisibility() != View.VISIBLE);
		ImageView preview = a.findViewById(R.id.randomPreview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// Returning the Bitmap itself lets a caller use assertNotSame to check that a new image
		// replaced the old one.
		return ((BitmapDrawable) preview.getDrawable()).getBitmap();
	}

	/** Resource terrains on the map */
	private static Set<Integer> resources(DefenseMap map) {
		// Visits every cell index from 0 to getNM()-1 and keeps the terrain of node cells only.
		// The set collapses duplicates, so two stone nodes count as one terrain.
		Set<Integer> found = new HashSet<>();
		for (int ndx = 0; ndx < map.coord.getNM(); ndx++)
			if (map.isNode(ndx))
				found.add(map.getCase(ndx));
		return found;
	}

	@Test
	public void sizeLengthAndTwoResourcesChosenThenTheMapStarted() throws Exception {
		// The screen opens on tab 2, whose defaults are Random checked and a count of 2.
		MissionActivity a = Robo.missions(2);
		Bitmap first = preview(a);
		assertTrue(((CheckBox) a.findViewById(R.id.checkBoxRandom)).isChecked());
		assertEquals("2", text(a, R.id.TextViewResNum));

		// No idle follows this click, so the next two checks see the regeneration while it is
		// still pending.
		a.findViewById(R.id.size2Button).performClick();
		// made in the background meanwhile
		assertEquals(View.VISIBLE, a.findViewById(R.id.progressBarMap).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.randomPreview).getVisibility());
		assertNotSame(first, preview(a));
		click(a, R.id.length3Button);
		click(a, R.id.checkBoxStone);
		click(a, R.id.checkBoxCrystal);
		preview(a);
		// Checking any resource box unchecks Random.
		assertFalse(((CheckBox) a.findViewById(R.id.checkBoxRandom)).isChecked());
		SharedPreferences map = map(a);
		assertEquals(Mission.MEDIUM_MAP, map.getInt("size", -1));
		assertEquals(Mission.LARGE_PATH, map.getInt("length", -1));
		// Stone is mask bit 1 and crystal is bit 16, so choosing both gives 17.
		assertEquals(1 + 16, Mission.getRes(a));

		click(a, R.id.startRandom);
		GameActivity game = (GameActivity) Robo.next(a);
		GameView view = game.findViewById(R.id.hexView1);
		// The medium map size gives a defense map of side 10.
		assertEquals(10, view.defenseMap.getN());
		assertEquals(Mission.LARGE_PATH, view.mission.spec.pathLength);
		Set<Integer> both = new HashSet<>();
		both.add(DefenseMap.STONE);
		both.add(DefenseMap.CRYSTAL);
		assertEquals(both, resources(view.defenseMap));

		// a new start shows the same choices
		Robo.newProcess();
		// After a simulated restart, every choice is restored from the preferences, including the
		// default difficulty button.
		a = Robo.missions(2);
		assertTrue(((RadioButton) a.findViewById(R.id.size2Button)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.length3Button)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.diff1button)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.checkBoxStone)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.checkBoxCrystal)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.checkBoxLake)).isChecked());
		assertNotNull(preview(a));
	}

	@Test
	public void resourcesAreARandomCountOrAMaskOfTheChosenOnes() throws Exception {
		MissionActivity a = Robo.missions(2);
		// Random is checked with a count of 2, so the value is -2.
		assertEquals(-2, Mission.getRes(a));

		// A touch at 0.8 of the bar's length sets the count to 4, so the value becomes -4 and the
		// label shows "4".
		Robo.drag((SeekBar) a.findViewById(R.id.seekBarResource), 0.8f);
		assertEquals(-4, Mission.getRes(a));
		assertEquals("4", text(a, R.id.TextViewResNum));

		click(a, R.id.checkBoxStone);
		// Checking a box switches to the mask, which for stone alone is 1.
		assertEquals(1, Mission.getRes(a));
		assertFalse(((CheckBox) a.findViewById(R.id.checkBoxRandom)).isChecked());
		click(a, R.id.checkBoxLake);
		assertEquals(1 + 2, Mission.getRes(a));
		click(a, R.id.checkBoxRandom);
		// Random and the mask are both remembered: re-checking Random returns -4, and unchecking
		// it brings back the mask 1+2.
		assertEquals(-4, Mission.getRes(a));
		click(a, R.id.checkBoxRandom);
		assertEquals(1 + 2, Mission.getRes(a));
		click(a, R.id.checkBoxStone);
		// Unchecking stone leaves only lake's bit, 2.
		assertEquals(2, Mission.getRes(a));
		// Waits for the pending preview so that no background job is left when the test ends.
		preview(a);
	}

	@Test
	public void randomResourcesAreThatManyDistinctOnes() {
		Context c = RuntimeEnvironment.getApplication();
		// The draw is random, so each count from 1 to 5 is tried 20 times, and every map must show
		// exactly that many distinct node terrains.
		for (int count = 1; count <= 5; count++)
			for (int run = 0; run < 20; run++) {
				Mission m = new Mission(new Mission.Spec(Mission.EASY, Mission.SMALL_MAP, Mission.SHORT_PATH, -count));
				assertEquals(count, resources(m.getHexagon(c)).size());
			}
		// Mask 4+8 selects volcano and storm, and exactly those must appear.
		Mission m = new Mission(new Mission.Spec(Mission.EASY, Mission.SMALL_MAP, Mission.SHORT_PATH, 4 + 8));
		Set<Integer> chosen = new HashSet<>();
		chosen.add(DefenseMap.VOLCANO);
		chosen.add(DefenseMap.STORM);
		assertEquals(chosen, resources(m.getHexagon(c)));

		// drawn again and again, then cleared for a replay: still one
		m = new Mission(new Mission.Spec(Mission.EASY, Mission.SMALL_MAP, Mission.SHORT_PATH, -1));
		// Ten previews are drawn, and after clear the regenerated map must still hold a single
		// resource terrain.
		for (int run = 0; run < 10; run++)
			m.createBitmap(c, 160, 160, false);
		m.clear(c);
		assertEquals(1, resources(m.getHexagon(c)).size());
	}

	@Test
	public void aPreviewStillInTheMakingWhenTheScreenTurnsIsDropped() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// AsyncTask jobs are collected in this list instead of being run, so both screens can
		// exist before any job finishes.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<MissionActivity> screen = Robolectric.buildActivity(MissionActivity.class).setup();
		screen.recreate();
		// the work of both screens runs only now
		for (Runnable work : new ArrayList<>(background))
			work.run();
		assertNotNull(preview(screen.get()));
	}
}
