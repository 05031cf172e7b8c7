/*
 * Types players' names on the mission screen and checks the player list and its rows. It then
 * selects a player from the list and checks that the current player and the list come back after a
 * new process, read from the "Users" preferences.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.idle;
import static net.garsavan.dubois.roboforest.Robo.text;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import net.garsavan.dubois.roboforest.mission.Campaign;
import net.garsavan.dubois.roboforest.player.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	/**
	 * The Done action commits the typed name, and idle runs the posted work before the checks.
	 */
	private static void type(EditText edit, String name) {
		edit.setText(name);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	@Test
	public void playersTypedInThenOneSelectedFromTheList() throws Exception {
		MissionActivity a = Robo.missions(0);
		EditText edit = a.findViewById(R.id.playerEdit);
		type(edit, "Zoe");
		Spinner campaign = a.findViewById(R.id.campaignSpinner);
		campaign.setSelection(1);
		idle();
		// Choosing the second campaign moves Zoe's next mission to 201.
		assertEquals(201, Player.current.next);
		type(edit, "Adam");
		assertEquals("Adam", Player.current.name);
		// the campaign tab follows the new player
		assertEquals(0, campaign.getSelectedItemPosition());

		ListView list = a.findViewById(R.id.player_listview);
		// The first row is Adam: no score yet, next mission 101, and a progress bar whose maximum
		// is the size of Campaign.map.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		assertEquals("Adam", text(first, R.id.name));
		assertEquals("0", text(first, R.id.score));
		assertEquals("101 - First steps", text(first, R.id.next_mission_textview));
		assertEquals(Campaign.map.size(), ((ProgressBar) first.findViewById(R.id.mission_progress)).getMax());
		assertEquals("Zoe", text(list.getChildAt(1), R.id.name));

		// Clicking the second row makes Zoe current again, puts her name back in the edit field
		// and stores it under "current".
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("Zoe", Player.current.name);
		assertEquals("Zoe", edit.getText().toString());

		SharedPreferences users = a.getSharedPreferences("Users", Context.MODE_PRIVATE);
		assertEquals("Zoe", users.getString("current", null));

		// a new start reads the players back
		Robo.newProcess();
		a = Robo.missions(0);
		assertEquals("Zoe", ((EditText) a.findViewById(R.id.playerEdit)).getText().toString());
		assertEquals(2, ((ListView) a.findViewById(R.id.player_listview)).getAdapter().getCount());
	}
}
