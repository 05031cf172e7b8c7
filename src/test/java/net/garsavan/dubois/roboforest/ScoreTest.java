/*
 * Tests of the score screens. Games are lost through GameActivity, listed in ScoreActivity and
 * shown in detail, and a map is replayed from a long press. Also covered are the large-screen
 * layout and the score formula and its storage. lose starts a wave with no towers, plays until the
 * game is lost, and presses wave again; the activity started by that second press leads to the
 * score screen. The detail view is reached through the fragment tagged "dialog", which detail,
 * line and the second large-screen check depend on.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.click;
import static net.garsavan.dubois.roboforest.Robo.idle;
import static net.garsavan.dubois.roboforest.Robo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.garsavan.dubois.roboforest.player.Player;
import net.garsavan.dubois.roboforest.score.Score;
import net.garsavan.dubois.roboforest.score.ScoreActivity;
import net.garsavan.dubois.roboforest.score.ScoreDetailFragment;
import net.garsavan.dubois.roboforest.score.ScoreList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	/** Plays the game without a tower until it is lost, then presses the wave button. */
	private static Intent lose(GameActivity game) {
		GameView view = game.findViewById(R.id.hexView1);
		click(game, R.id.wave);
		// Plays until the view reports the game lost, or until the 5000 limit is reached; the
		// assertion below catches the second case.
		GameTest.play(view, 5000, () -> view.lost);
		assertTrue(view.lost);
		// The second press, made after the loss, starts the next activity, and its intent is
		// returned.
		click(game, R.id.wave);
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void twoGamesLostThenListedDetailedAndReplayed() throws Exception {
		Player.loadPref(RuntimeEnvironment.getApplication());
		Player.selectPlayer("Zoe");
		Intent toScores = lose(Robo.start(GameActivity.class, null));
		assertEquals(ScoreActivity.class.getName(), toScores.getComponent().getClassName());
		ActivityController<ScoreActivity> scores = Robolectric.buildActivity(ScoreActivity.class, toScores).setup();
		idle();
		ListView list = scores.get().findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());

		// a second game from the score screen's menu, which waits behind it
		shadowOf(scores.get()).clickMenuItem(R.id.playmenu);
		Intent play = shadowOf(scores.get()).getNextStartedActivity();
		// Stopping and then restarting the score screen around the second game, as when it waits
		// behind that game, makes it show both scores on resume.
		scores.pause().stop();
		lose(Robo.start(GameActivity.class, play));
		scores.restart().resume();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		// the newest score is highlighted (the two are equal: either may come first)
		int newest = red(list, 0) ? 0 : 1, other = 1 - newest;
		assertTrue(red(list, newest));
		assertFalse(red(list, other));
		View row = list.getChildAt(newest);
		assertEquals("#" + (newest + 1), text(row, R.id.pos));
		assertEquals("Zoe", text(row, R.id.name));
		assertEquals("lvl 1", text(row, R.id.level));
		assertTrue(text(row, R.id.mapSize).startsWith("Easy 8x8 - Medium path"));
		assertNotNull(((ImageView) row.findViewById(R.id.imageMap)).getDrawable());

		// the newest score's details, then the other one's
		assertEquals("40", line(scores.get(), R.id.lineMoney, R.id.textViewQuant));
		list.performItemClick(list.getChildAt(other), other, other);
		idle();
		assertTrue(red(list, other));
		assertEquals("Robots killed", line(scores.get(), R.id.lineKilled, R.id.textViewName));
		// Money counts 15 each, so 40 money gives a value of 600.
		assertEquals("600", line(scores.get(), R.id.lineMoney, R.id.textViewValue));
		assertEquals(View.INVISIBLE, detail(scores.get()).findViewById(R.id.lineNode).getVisibility());

		// long press: the same map again
		String map = scores.get().getSharedPreferences("Score", 0).getString("mission " + other, null);
		list.showContextMenuForChild(list.getChildAt(other));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry of the long-press menu starts a replay of that map.
		shadowOf(menu).clickOnItem(0);
		idle();
		GameActivity replay = (GameActivity) Robo.next(scores.get());
		assertEquals(map, ((GameView) replay.findViewById(R.id.hexView1)).mission.toString());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheDetailsStandBesideTheList() throws Exception {
		Player.loadPref(RuntimeEnvironment.getApplication());
		Player.selectPlayer("Zoe");
		ScoreList.get(RuntimeEnvironment.getApplication()).add(new Score("Zoe", Robo.game("AAB:8x8:1111111000")));
		ScoreActivity a = Robo.start(ScoreActivity.class, null);
		// On a large screen no "dialog" fragment exists; instead the details sit in
		// fragmentScoreDetail beside the list.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
		View beside = a.findViewById(R.id.fragmentScoreDetail);
		assertNotNull(beside);
		assertEquals(View.VISIBLE, beside.findViewById(R.id.lineLevel).getVisibility());
		assertEquals("Level reached", text(beside.findViewById(R.id.lineLevel), R.id.textViewName));

		// a game ended meanwhile (the other half of a split screen): the screen hears of it
		GameView g = Robo.game("AAB:8x8:11111110000");
		g.kill = 7;
		// The score is added while the screen is already open. After idling, the list has two rows
		// with the new one first and red, and the details show its 7 kills.
		ScoreList.get(RuntimeEnvironment.getApplication()).add(new Score("Zoe", g));
		idle();
		ListView list = a.findViewById(R.id.listView1);
		assertEquals(2, list.getChildCount());
		assertTrue(red(list, 0));
		assertEquals("7", text(beside.findViewById(R.id.lineKilled), R.id.textViewQuant));

		// put in a container, it brings its own view
		ScoreDetailFragment more = new ScoreDetailFragment();
		// A ScoreDetailFragment added under the imbed tag brings its own view, which contains the
		// tab host.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more, a.getString(R.string.imbed)).commit();
		idle();
		assertNotNull(more.getView().findViewById(R.id.tabhost_score));
	}

	@Test
	public void scoreAddsUpTheGameAndIsStoredThatWay() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GameView g = Robo.game("AAB:8x8:1111111000");
		g.kill = 12;
		g.money = 33;
		Robo.rateRing(g, 41); // four towers with one bonus each
		Score score = new Score("Zoe", g);
		// kills 12*5 + money 33*15 + level 1*100 + towers 4*50 + one-bonus towers 4*50 = 1055,
		// then x1 (easy) x1.1 (medium path) x1.4 (small map) x1.5 (no resource)
		ScoreList list = ScoreList.get(app);
		list.add(score);
		assertEquals(2436, list.getBestScore("Zoe"));
		g.kill = 0;
		// A lower score on the same map is not stored, so the best stays at 2436.
		list.add(new Score("Zoe", g)); // lower on the same map: kept out
		assertEquals(2436, list.getBestScore("Zoe"));

		// newProcess drops the cached score list, so this read of 2436 comes from storage.
		Robo.newProcess();
		list = ScoreList.get(app);
		assertEquals(2436, list.getBestScore("Zoe"));
		ActivityController<ScoreActivity> screen = Robolectric.buildActivity(ScoreActivity.class).setup();
		ScoreActivity a = screen.get();
		idle();
		ListView rows = a.findViewById(R.id.listView1);
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		idle();
		assertEquals("12", line(a, R.id.lineKilled, R.id.textViewQuant));
		assertEquals("4", line(a, R.id.lineTowerBonus1, R.id.textViewQuant));
		// The small map's 1.4 factor is shown as +40%.
		assertEquals("+40%", line(a, R.id.lineSize, R.id.textViewValue));
		// No tower has two bonuses here, so that line is hidden.
		assertEquals(View.INVISIBLE, detail(a).findViewById(R.id.lineTowerBonus2).getVisibility());

		// the screen turned with the detail shown
		screen.recreate();
		idle();
		// After the rotation with the detail open, the list still has its one score.
		assertEquals(1, ((ListView) screen.get().findViewById(R.id.listView1)).getAdapter().getCount());
	}

	private static boolean red(ListView list, int pos) {
		// Rows mark the highlighted score by drawing its name in red.
		return ((TextView) list.getChildAt(pos).findViewById(R.id.name)).getCurrentTextColor() == Color.RED;
	}

	private static View detail(ScoreActivity a) {
		// The details live in the fragment tagged "dialog"; if that fragment does not exist, this
		// call throws.
		return a.getSupportFragmentManager().findFragmentByTag("dialog").getView();
	}

	private static String line(ScoreActivity a, int line, int column) {
		return text(detail(a).findViewById(line), column);
	}
}
