/*
 * Plays the tower-defence game through its view and model under Robolectric. Helpers turn tile
 * indices into touch events at the tiles' centres, find free tiles beside the road, and run the
 * frame loop by advancing the main looper 30 ms at a time. The tests cover tower building and its
 * price, and a whole game played until lost, which records a score. They also cover Coord
 * neighbours and pixel picking, random roads, motif patterns and hints, network links between
 * stones, and how waves grow.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.click;
import static net.garsavan.dubois.roboforest.Robo.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import net.garsavan.dubois.roboforest.map.Coord;
import net.garsavan.dubois.roboforest.map.DefenseMap;
import net.garsavan.dubois.roboforest.mission.Mission;
import net.garsavan.dubois.roboforest.mission.Path;
import net.garsavan.dubois.roboforest.player.Player;
import net.garsavan.dubois.roboforest.score.ScoreActivity;
import net.garsavan.dubois.roboforest.score.ScoreList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	/** A touch that goes down at one tile and up at another, as the screen sees them. */
	static void touch(GameView view, int from, int to) {
		Coord c = view.defenseMap.coord;
		Matrix m = new Matrix();
		// When the view is laid out, the map, 50 pixels taller than the board, is fitted and
		// centred into the view's size. When the view's width is 0, as with Robo.game, the
		// identity matrix leaves map pixels as they are.
		if (view.getWidth() > 0)
			m.setRectToRect(new RectF(0, 0, c.getXTotalSize(), c.getYTotalSize() + 50),
					new RectF(0, 0, view.getWidth(), view.getHeight()), Matrix.ScaleToFit.CENTER);
		float[] down = { c.getXCenter(from), c.getYCenter(from) };
		float[] up = { c.getXCenter(to), c.getYCenter(to) };
		m.mapPoints(down);
		m.mapPoints(up);
		long t = SystemClock.uptimeMillis();
		// Down and up are sent 50 ms apart. With from equal to to this is a tap, otherwise a drag
		// from one tile to another.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, down[0], down[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, up[0], up[1], 0));
	}

	static void tap(GameView view, int tile) {
		touch(view, tile, tile);
	}

	/** Free tiles beside the road, in road order */
	static int[] besideTheRoad(GameView view, int count) {
		int[] found = new int[count];
		int n = 0;
		// Takes every third road cell from the third on, and for each the first neighbour, in
		// direction order, that can be built on and is not a node. If fewer than count are found,
		// the remaining entries stay 0.
		for (int i = 2; i < view.path.length() && n < count; i += 3) {
			for (int d = 0; d < 6; d++) {
				int p = view.defenseMap.coord.next(view.path.get(i), d);
				if (p >= 0 && view.defenseMap.canBuild(p) && !view.defenseMap.isNode(p)) {
					found[n++] = p;
					break;
				}
			}
		}
		return found;
	}

	/** Runs the game's frame loop for that many frames of 30 ms, or until the condition holds. */
	static void play(GameView view, int frames, java.util.function.BooleanSupplier done) {
		// The condition is checked before each frame, so play returns at once if it already holds.
		for (int i = 0; i < frames && !done.getAsBoolean(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
	}

	@Test
	public void towersBuiltByTouchThenAWaveAndTheGameLost() throws Exception {
		Player.loadPref(RuntimeEnvironment.getApplication());
		Player.selectPlayer("Zoe");
		GameActivity game = Robo.start(GameActivity.class, null);
		GameView view = game.findViewById(R.id.hexView1);
		assertTrue(view.getWidth() > 0);
		assertEquals(40, view.money);

		int[] tiles = besideTheRoad(view, 2);
		tap(view, tiles[0]);
		// restart: the same map, no tower
		int end = view.path.get(view.path.length() - 1);
		click(game, R.id.restart);
		assertTrue(view.tower.list.isEmpty());
		assertFalse(view.defenseMap.hasTower(tiles[0]));
		assertEquals(end, view.path.get(view.path.length() - 1));
		assertEquals(40, view.money);

		// Two towers at 10 gold each bring the 40 gold down to 20.
		for (int tile : tiles)
			tap(view, tile);
		assertEquals(2, view.tower.list.size());
		assertTrue(view.defenseMap.hasTower(tiles[0]));
		assertEquals(20, view.money);

		// tapping a tower shows its motif hints
		tap(view, tiles[0]);
		assertEquals(tiles[0], view.show);

		// back asks first
		game.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(game.isFinishing());

		click(game, R.id.wave);
		assertEquals(1, view.wave.level);
		// Up to 3000 frames, 90 seconds of game time, for a kill and for lives to drop below 10.
		play(view, 3000, () -> view.kill > 0 && view.life < 10);
		assertTrue(view.kill > 0);
		assertTrue(view.life < 10);

		// With only two towers the game runs until lost, up to 30000 frames; the loss stores a
		// score for Zoe.
		play(view, 30000, () -> view.lost);
		assertTrue(view.lost);
		assertTrue(ScoreList.get(game).getBestScore("Zoe") > 0);

		// After the loss, back finishes the screen with no dialog, and the wave button opens the
		// score screen.
		game.onBackPressed();
		assertTrue(game.isFinishing());
		click(game, R.id.wave);
		assertEquals(ScoreActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	private static final String ROAD = "AAB:8x8:1111111000";

	@Test
	public void towerCostsTenAndIsRefusedWithoutMoneyOrOffBuildableLand() {
		GameView g = Robo.game(ROAD);
		// A tower costs 10 gold, so building on tile 12 takes 40 down to 30.
		tap(g, 12);
		assertTrue(g.defenseMap.hasTower(12));
		assertEquals(30, g.money);
		tap(g, 20); // road
		assertFalse(g.defenseMap.hasTower(20));
		// At 9 gold the tap on 40 is refused and the money is kept. At exactly 10, tile 28 is
		// refused under noTowerCloseToRoad, then 40 is built and 0 gold is left.
		g.money = 9;
		tap(g, 40);
		assertFalse(g.defenseMap.hasTower(40));
		assertEquals(9, g.money);
		g.money = 10;
		g.defenseMap.noTowerCloseToRoad = true;
		tap(g, 28); // beside the road
		assertFalse(g.defenseMap.hasTower(28));
		tap(g, 40);
		assertTrue(g.defenseMap.hasTower(40));
		assertEquals(0, g.money);
		assertEquals(2, g.tower.list.size());
	}

	@Test
	public void coordNeighboursAndTilePicking() {
		Coord c = new Coord(8, 8);
		// Here a frame is 64 by 64, so the totals are 3*16*8+16 = 400 and 2*32*8+32 = 544.
		c.c = 16;
		c.h = 32;
		// Cell 0 is column 0, row 0, an even column. Down is cell 8, down-right is cell 1, and
		// up-right falls on row -1, off the map. From odd cell 1, which sits lower, down-right is
		// column 2, row 1, cell 10, and up-right is cell 2.
		assertEquals(8, c.next(0, 0));
		assertEquals(1, c.next(0, 1));
		assertEquals(-1, c.next(0, 2));
		assertEquals(10, c.next(1, 1));
		assertEquals(2, c.next(1, 2));
		// Cell 9 is column 1, row 1; up-left and down-left are column 0 at rows 1 and 2. Cell 7
		// has no column to its right.
		assertEquals(8, c.next(9, 4));
		assertEquals(16, c.next(9, 5));
		assertEquals(-1, c.next(7, 1));
		// A step in d followed by a step in (d+3)%6 comes back to the start, for every cell and
		// direction.
		for (int p = 0; p < c.getNM(); p++)
			for (int d = 0; d < 6; d++) {
				int q = c.next(p, d);
				if (q != -1)
					assertEquals(p, c.next(q, (d + 3) % 6));
			}
		for (int p = 0; p < c.getNM(); p++)
			assertEquals(p, c.getIndexXY(c.getXCenter(p), c.getYCenter(p)));
		// (3,32) is 29 left of cell 0's centre (32,32) at mid-height, within 2c = 32. At (2,2), dx
		// = dy = 30 and 30*32 = 960 exceeds 1024 - 480 = 544, and no neighbour is near enough.
		assertEquals(0, c.getIndexXY(3, 32));
		assertEquals(-1, c.getIndexXY(2, 2)); // corner outside the first hexagon
		// y = 104 is 40 below cell 1's centre, past its half-height of 32, but 24 above cell 9's
		// centre (80,128).
		assertEquals(9, c.getIndexXY(c.getXCenter(1), c.getYCenter(1) + 40));
		// For y = -5 integer division gives row 0; the scan of rows -1 to 1 still finds no hexagon
		// holding the point.
		assertEquals(-1, c.getIndexXY(c.getXTotalSize() + 5, 40));
		assertEquals(-1, c.getIndexXY(40, -5));
		assertEquals(400, c.getXTotalSize());
		assertEquals(544, c.getYTotalSize());
	}

	@Test
	public void randomRoadsStayOnTheMapWithoutTouchingThemselves() {
		for (int run = 0; run < 3; run++)
			for (int size = 0; size < 3; size++)
				for (int length = 0; length < 3; length++) {
					// Each size and length setting is drawn three times, since roads are random.
					Mission m = new Mission(new Mission.Spec(0, size, length, 0));
					DefenseMap map = m.getHexagon(RuntimeEnvironment.getApplication());
					Path path = m.getPath(RuntimeEnvironment.getApplication());
					Coord c = map.coord;
					assertEquals(0, path.get(0));
					assertEquals(c.getNM() - 1, path.get(path.length() - 1));
					// at most one step more than asked
					assertTrue(path.length() - 1 <= (length * 8 + 20) * c.getNM() / 100 + 1);
					Set<Integer> road = new HashSet<>();
					for (int i = 0; i < path.length(); i++) {
						// Set.add returns false on a repeat, so no cell is visited twice.
						assertTrue(road.add(path.get(i)));
						assertEquals(DefenseMap.ROAD, map.getCase(path.get(i)));
					}
					for (int i = 0; i < path.length(); i++) {
						int touching = 0;
						for (int d = 0; d < 6; d++)
							touching += road.contains(c.next(path.get(i), d)) ? 1 : 0;
						// The ends touch one other road cell and inner cells exactly two, so the
						// road never runs beside itself.
						assertEquals(i == 0 || i == path.length() - 1 ? 1 : 2, touching);
					}
					// its written form draws the same road
					String written = path.toString(map);
					Path again = new Path(map, written.substring(written.indexOf(':') + 1));
					for (int i = 0; i < path.length(); i++)
						assertEquals(path.get(i), again.get(i));
				}
	}

	@Test
	public void motifsMatchTheirPatternAndBreakWhenATowerFillsAHole() throws Exception {
		GameView g = Robo.game(ROAD);
		// rateRing builds the towers of a Rate pattern around tile 41 and returns its tiles.
		// Towers 1, 2, 4 and 5 get a Rate effect of 1.
		int[] ring = Robo.rateRing(g, 41);
		assertEquals(1, g.tower.motif.count("rate"));
		for (int i : new int[] { 1, 2, 4, 5 })
			assertEquals(1, g.tower.list.get(ring[i]).status.getCappedEffect(R.string.rate));
		assertEquals(0, g.tower.motif.count("ray"));

		// a tower where the pattern needs none breaks it
		g.tower.addTower(ring[0]);
		assertEquals(0, g.tower.motif.count("rate"));
		assertEquals(0, g.tower.list.get(ring[1]).status.getCappedEffect(R.string.rate));

		// hints: the tiles still missing
		GameView h = Robo.game(ROAD);
		// The ring of the first game is reused, as both games are built from the same map string.
		h.tower.addTower(ring[1]);
		h.tower.addTower(ring[2]);
		h.tower.addTower(ring[4]);
		tap(h, ring[1]);
		assertEquals(ring[1], h.show);
		Set<Integer> rate = null;
		for (Motif m : h.tower.motif.list)
			if (m.key.equals("rate"))
				rate = ((java.util.Map<Motif, Set<Integer>>) Robo.field(h, "toBuild")).get(m);
		assertTrue(rate.contains(ring[5]));
	}

	@Test
	public void networkLinkCostsTwoRunesAndHurtsRobotsCrossingIt() {
		// stone at 12, above the road cell 20; 28 lies below it
		GameView g = Robo.game(ROAD + ":12,0,0,0,0");
		// Without target runes, the drag from the stone at 12 to 28 links nothing and costs
		// nothing.
		touch(g, 12, 28);
		assertTrue(g.network.node.isEmpty());
		assertEquals(40, g.money);

		// With two target runes set by hand, the link makes 28 a stone and both ends nodes. It
		// spends the runes and 20 gold and puts an effect of 1 on cell 20.
		g.tower.motif.count.put("target", 2);
		assertTrue(g.network.canLinkTo(12).contains(28));
		touch(g, 12, 28);
		assertEquals(2, g.network.node.size());
		assertEquals(DefenseMap.STONE, g.defenseMap.getCase(28));
		assertEquals(20, g.money);
		assertEquals(0, g.tower.motif.count("target"));
		assertEquals(Integer.valueOf(1), g.network.effect.get(20));

		Monster robot = new Monster(g, g.path, 1, 45, 4); // on the road cell 20
		g.monster.add(robot);
		// The network's effect kills the robot on cell 20; the kill pays 1 gold, 20 to 21.
		g.network.addEffect(g.monster);
		assertTrue(robot.hp <= 0);
		assertEquals(1, g.kill);
		assertEquals(21, g.money);
	}

	@Test
	public void wavesComeBiggerAndStrongerOnePauseApart() {
		GameView g = Robo.game(ROAD);
		Wave w = g.wave;
		w.restart();
		assertEquals(1, w.level);
		assertEquals(10, w.left);
		w.restart(); // ignored while robots are still to come
		assertEquals(1, w.level);

		java.util.Vector<Monster> robots = new java.util.Vector<>();
		w.addMonster(robots);
		w.addMonster(robots);
		assertEquals(1, robots.size()); // the next waits for room
		// Moving the first robot just past w.min lets the second one in; level 1 robots have 45
		// hit points.
		robots.firstElement().position = w.min + 0.1f;
		w.addMonster(robots);
		assertEquals(2, robots.size());
		assertEquals(45, robots.firstElement().hp);

		// With none left, the road empty and the delay at 1, two calls start level 2, whose robots
		// have 56 hit points.
		w.left = 0;
		robots.clear();
		w.delay = 1;
		w.addMonster(robots);
		w.addMonster(robots);
		assertEquals(2, w.level);
		assertEquals(9, w.left); // the first robot of the wave is out
		assertEquals(56, robots.firstElement().hp);
		w.left = 0;
		// The following wave brings 11 robots, one more than the first wave's 10.
		w.restart();
		assertEquals(11, w.left);
		assertTrue(w.min < 5.5f);
	}
}
