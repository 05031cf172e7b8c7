/*
 * Drives the campaign side of the game under Robolectric. In the first test a player picks a
 * mission of the second campaign and wins it. The game hands its result back to the mission
 * screen, which selects the next mission and stores the success in the "Users" preferences. The
 * other tests decode a scenario string into victory and special texts and game limits, check each
 * victory kind against game state, and walk mission numbers across campaigns.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.idle;
import static net.garsavan.dubois.roboforest.Robo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.garsavan.dubois.roboforest.map.DefenseMap;
import net.garsavan.dubois.roboforest.mission.Campaign;
import net.garsavan.dubois.roboforest.mission.Mission;
import net.garsavan.dubois.roboforest.mission.Scenario;
import net.garsavan.dubois.roboforest.player.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	@Test
	public void missionOfTheSecondCampaignWonThenTheNextOneSelected() throws Exception {
		MissionActivity a = Robo.missions(0);
		EditText edit = a.findViewById(R.id.playerEdit);
		edit.setText("Zoe");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		((android.widget.TabHost) a.findViewById(R.id.tabhost_mission)).setCurrentTab(1);
		idle();

		Spinner campaign = a.findViewById(R.id.campaignSpinner);
		Spinner mission = a.findViewById(R.id.missionSpinner);
		campaign.setSelection(1);
		idle();
		// The second campaign holds three missions; its second, "Last stand", is the one played
		// below.
		assertEquals(3, mission.getAdapter().getCount());
		mission.setSelection(1);
		idle();
		assertEquals("Last stand", mission.getSelectedItem());

		TextView description = a.findViewById(R.id.description);
		assertEquals("Strong robots come at once. Hold on to your lives.", description.getText().toString());
		// Exactly one style span in the first 40 characters, so the description's markup becomes
		// styling rather than visible text.
		assertEquals(1, ((Spanned) description.getText()).getSpans(0, 40, StyleSpan.class).length);
		assertEquals(" - Reach level 5\n - Keep at least 8 lives\n", text(a, R.id.victory));
		assertEquals(" - Robots start at level 2\n", text(a, R.id.specials));
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.preview)).getDrawable()).getBitmap());

		Robo.click(a, R.id.start);
		// The start intent is kept so that the game's result can be handed back to the mission
		// screen through receiveResult below.
		Intent start = shadowOf(a).peekNextStartedActivityForResult().intent;
		GameActivity game = (GameActivity) Robo.next(a);
		GameView view = game.findViewById(R.id.hexView1);
		assertEquals("Last stand", view.mission.scenario.name);
		assertEquals(2, view.wave.level);
		assertEquals(10, view.defenseMap.getN());

		view.won = true;
		Robo.click(game, R.id.wave);
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		Intent result = shadowOf(game).getResultIntent();
		assertEquals("success", result.getStringExtra("result"));

		shadowOf(a).receiveResult(start, Activity.RESULT_OK, result);
		idle();
		// The result marks "Last stand", stored as 202, as won. The player's next mission becomes
		// 203, the spinner moves to "Master", and both the success list and the last mission go
		// under keys prefixed with the player's name.
		assertEquals(203, Player.current.next);
		assertEquals(1, campaign.getSelectedItemPosition());
		assertEquals("Master", mission.getSelectedItem());
		assertEquals("202", a.getSharedPreferences("Users", Context.MODE_PRIVATE).getString("Zoe#success", null));
		assertEquals(202, a.getSharedPreferences("Users", Context.MODE_PRIVATE).getInt("Zoe#last", 0));
	}

	@Test
	public void scenarioReadsItsVictoriesAndAppliesItsLimits() {
		Context app = RuntimeEnvironment.getApplication();
		// Slash-separated fields: name, description with its markup kept as typed, victories, then
		// specials. The assertions below pair L>5, H>3, N:target>2, E:rate>1 and T:rate>1 with the
		// five victory lines, and L+2, G+15, M=rate;ray and N with the four special lines.
		String scenario = "Trial/Be [b]quick[%b]/L>5,H>3,N:target>2,E:rate>1,T:rate>1/L+2,G+15,M=rate;ray,N";
		GameView g = Robo.game("AAB:8x8:1111111000#" + scenario);
		Scenario s = g.mission.scenario;
		assertEquals("Trial", s.name);
		assertEquals("Be [b]quick[%b]", s.description);
		String victory = " - Reach level 5\n - Keep at least 3 lives\n - Have 2 Stone nodes\n - Have 1 Rate runes\n"
				+ " - One tower with Rate > 1\n";
		assertEquals(victory, s.getVictory(app));
		Set<String> special = lines(s.getSpecial(app));
		assertEquals(4, special.size());
		assertTrue(special.contains(" - Robots start at level 2"));
		assertTrue(special.contains(" - 15 bonus gold"));
		assertTrue(special.contains(" - Runes restricted to Rate, Ray"));
		assertTrue(special.contains(" - No tower next to the road"));

		assertEquals(2, g.wave.level);
		// The 40 starting gold plus the 15 bonus gold.
		assertEquals(40 + 15, g.money);
		assertTrue(g.defenseMap.noTowerCloseToRoad);
		Set<String> motifs = new HashSet<>();
		for (Motif m : g.tower.motif.list)
			motifs.add(m.key);
		assertEquals(new HashSet<>(Arrays.asList("rate", "ray")), motifs);

		// its written form reads back the same
		Scenario again = Mission.decode(app, "AAB:8x8:1111111000#" + s).scenario;
		assertEquals(victory, again.getVictory(app));
		assertEquals(special, lines(again.getSpecial(app)));
		// without its spec it is no mission
		assertNull(Mission.decode(app, ":8x8:1111111000#" + s));
	}

	/** The lines, runes in one order */
	private static Set<String> lines(String text) {
		// Turns "Ray, Rate" into "Rate, Ray" so that rune lists read back in either order compare
		// equal. String.split drops the trailing empty string after the last newline.
		return new HashSet<>(Arrays.asList(text.replace("Ray, Rate", "Rate, Ray").split("\n")));
	}

	@Test
	public void eachVictoryKindDecidesVictoryOrDefeat() {
		GameView g = Robo.game("AAB:8x8:1111111000#T/D/L>3,H>8");
		g.update();
		assertFalse(g.won);
		g.wave.level = 2; // level 3 is reached once wave 2 is over
		g.update();
		assertTrue(g.won);
		assertFalse(g.lost);
		// H>8 asks to keep at least 8 lives, so at 7 lives lose is true even though won was
		// already set.
		g.life = 7;
		assertTrue(g.mission.scenario.lose(g));

		g = Robo.game("AAB:8x8:1111111000:20,0,0,0,0#T/D/N:target>2");
		assertFalse(g.mission.scenario.win(g));
		// A stone is set at 22, and nodes are added at 20 and 22; with these two nodes N:target>2
		// is met.
		g.defenseMap.setCase(22, DefenseMap.STONE);
		g.network.addNode(20);
		g.network.addNode(22);
		assertTrue(g.mission.scenario.win(g));

		g = Robo.game("AAB:8x8:1111111000#T/D/E:rate>1");
		// The same rate ring is built in both games: E:rate>1 is met by it, T:rate>1;range>1 is
		// not, and T:rate>1 alone is.
		GameView t = Robo.game("AAB:8x8:1111111000#T/D/T:rate>1;range>1");
		for (GameView game : new GameView[] { g, t })
			Robo.rateRing(game, 27);
		assertTrue(g.mission.scenario.win(g));
		assertFalse(t.mission.scenario.win(t));
		t = Robo.game("AAB:8x8:1111111000#T/D/T:rate>1");
		Robo.rateRing(t, 27);
		assertTrue(t.mission.scenario.win(t));
		assertFalse(t.mission.scenario.lose(t));
	}

	@Test
	public void nextMissionGoesOnAcrossCampaigns() {
		Campaign.init(RuntimeEnvironment.getApplication());
		// -1 gives the first mission, 101, and 102 leads on to 201 in the second campaign. 203 is
		// returned unchanged.
		assertEquals(101, Campaign.next(-1));
		assertEquals(102, Campaign.next(101));
		assertEquals(201, Campaign.next(102));
		assertEquals(203, Campaign.next(203));
	}

	@Test
	public void playerSkipsWonMissionsAcrossCampaigns() {
		Player.loadPref(RuntimeEnvironment.getApplication());
		Player p = Player.selectPlayer("Zoe");
		// Successes are recorded out of order, but nextMission gives the first mission in campaign
		// order not yet won. With 101, 102 and 201 won, that is 202.
		assertEquals(101, p.nextMission());
		p.setSuccess(201);
		p.setSuccess(102);
		p.setSuccess(101);
		assertEquals(202, p.nextMission());
		assertEquals(3, p.getSuccessCount());
	}
}
