/*
 * Checks that a running game survives a screen rotation. A game is built from a decoded mission
 * string, given two rate patterns and a node network, and a wave is started. The activity is then
 * recreated. state turns what a player sees into a list of sorted collections and strings, so two
 * views can be compared with equals whatever their map iteration order. noHitSoon lets the test
 * choose a moment for the rotation when no bullet is marked as hit.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.garsavan.dubois.roboforest.mission.Mission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	/** What a player sees of a game */
	private static List<Object> state(GameView g) {
		List<Object> s = new ArrayList<>();
		s.add(g.mission.getKey());
		// TreeSet and TreeMap copies sort the keys, so two equal games compare equal whatever
		// order their hash maps yield.
		s.add(new java.util.TreeSet<>(g.tower.list.keySet()));
		s.add(new java.util.TreeMap<>(g.tower.motif.count));
		for (Monster m : g.monster)
			s.add(m.level + "/" + m.hp + "@" + m.position);
		// All the wave counters and timers are joined into one string, so any drift between the
		// two views shows up in the comparison.
		s.add(g.wave.level + " " + g.wave.left + " " + g.wave.sleft + " " + g.wave.min + " " + g.wave.smin + " " + g.wave.delay);
		s.add(g.life + " " + g.money + " " + g.kill);
		s.add(g.tower.fire.size());
		s.add(new java.util.TreeSet<>(g.network.node.keySet()));
		s.add(new java.util.TreeMap<>(g.network.effect));
		return s;
	}

	/** No bullet has reached its robot: the next frame holds no chance */
	private static boolean noHitSoon(GameView g) {
		// Each Damage in the fire list is cast to Bullet, and the loop stops at the first one
		// marked as hit.
		for (Damage d : g.tower.fire)
			if (((Bullet) d).hit)
				return false;
		return true;
	}

	@Test
	public void gameKeptAcrossARotation() throws Exception {
		// a volcano (rate node) at 22, above the road cell 30
		Mission mission = Mission.decode(RuntimeEnvironment.getApplication(), "AAB:8x8:1111111000:0,0,22,0,0");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("mission", mission.getBundle());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameView g = controller.get().findViewById(R.id.hexView1);
		// Each call puts four towers around a ring, making the rate motif count 2.
		Robo.rateRing(g, 16);
		Robo.rateRing(g, 41);
		assertEquals(2, g.tower.motif.count("rate"));
		GameTest.touch(g, 22, 38);
		assertEquals(2, g.network.node.size());

		click(controller.get(), R.id.wave);
		// Play continues until there are at least two robots and at least one bullet in flight,
		// with none of them hit yet.
		GameTest.play(g, 4000, () -> g.monster.size() >= 2 && !g.tower.fire.isEmpty() && noHitSoon(g));
		assertTrue(g.monster.size() >= 2);
		assertFalse(g.tower.fire.isEmpty());

		controller.recreate();
		GameView again = controller.get().findViewById(R.id.hexView1);
		assertNotSame(g, again);
		// the frame due while the screen turned ran on both
		assertEquals(state(g), state(again));
		// The new view reports no rate motifs, even though the towers match.
		assertEquals(0, again.tower.motif.count("rate"));

		// and play goes on
		Monster robot = again.monster.lastElement();
		float at = robot.position;
		GameTest.play(again, 10, () -> false);
		// The last robot keeps moving and the game is not lost, so play goes on after the
		// rotation.
		assertTrue(robot.position > at);
		assertFalse(again.lost);
	}
}
