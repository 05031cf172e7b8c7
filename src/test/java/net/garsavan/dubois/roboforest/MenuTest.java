/*
 * Checks the options menu opened from the mission screen. Each of the four entries opens its
 * screen, and on that screen the entry leading to it is disabled while the others stay enabled.
 * The menu is read from the toolbar, which is found by a depth-first search of the window's views.
 */
package net.garsavan.dubois.roboforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import net.garsavan.dubois.roboforest.score.ScoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private static final int[] ENTRIES = { R.id.playmenu, R.id.scoremenu, R.id.helpmenu, R.id.prefmenu };
	private static final Class<?>[] SCREENS = { GameActivity.class, ScoreActivity.class, HelpActivity.class, PrefActivity.class };

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	/** The action bar, where the options menu is */
	private static Toolbar toolbar(View v) {
		// Returns the first Toolbar met depth-first, or null when the tree has none.
		if (v instanceof Toolbar)
			return (Toolbar) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Toolbar found = toolbar(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void eachEntryOpensItsScreenWhereItIsDisabled() {
		MissionActivity start = Robo.missions(0);
		for (int i = 0; i < ENTRIES.length; i++) {
			// clickMenuItem returns true only when the click was handled.
			assertTrue(shadowOf(start).clickMenuItem(ENTRIES[i]));
			Intent intent = shadowOf(start).peekNextStartedActivity();
			assertEquals(SCREENS[i].getName(), intent.getComponent().getClassName());
			if (i == 0)
				assertNull(intent.getExtras()); // the preferred random map
			Activity screen = Robo.next(start);
			Menu menu = toolbar(screen.getWindow().getDecorView()).getMenu();
			for (int entry : ENTRIES)
				assertEquals(entry != ENTRIES[i], menu.findItem(entry).isEnabled());
		}
	}
}
