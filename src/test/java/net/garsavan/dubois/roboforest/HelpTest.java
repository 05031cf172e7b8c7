/*
 * Opens the help screen from the mission screen's menu and checks its list of five motifs. Each
 * row shows a title, a picture and three bonus texts with their pictures. Ray has text only for
 * its first bonus and no bonus pictures.
 */
package net.garsavan.dubois.roboforest;

import static net.garsavan.dubois.roboforest.Robo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Before
	public void newProcess() throws Exception {
		Robo.newProcess();
	}

	private static Object picture(View row, int id) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
		// A null drawable gives null, which tells rows without a bonus picture apart.
		return d == null ? null : d.getBitmap();
	}

	@Test
	public void everyMotifWithItsPictureAndItsBonuses() {
		MissionActivity start = Robo.missions(0);
		shadowOf(start).clickMenuItem(R.id.helpmenu);
		HelpActivity help = (HelpActivity) Robo.next(start);
		ListView list = help.findViewById(R.id.list);
		assertEquals(5, list.getAdapter().getCount());

		Map<String, String[]> bonuses = new HashMap<>();
		bonuses.put("Rate", new String[] { "Fire rate x2", "Fire rate x3", "Fire rate x4" });
		bonuses.put("Range", new String[] { "Range +1", "Range +2", "Range +3" });
		bonuses.put("Target", new String[] { "2 targets at once", "3 targets at once", "4 targets at once" });
		bonuses.put("Power", new String[] { "Damage x2", "Damage x3", "Damage x4" });
		bonuses.put("Ray", new String[] { "The tower fires rays", "", "" });
		int[] descriptions = { R.id.description1, R.id.description2, R.id.description3 };
		int[] pictures = { R.id.bonus1, R.id.bonus2, R.id.bonus3 };
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = text(row, R.id.title);
			// Each title is removed once found, so a repeated or unknown title gets null and fails
			// the next assertion.
			String[] expected = bonuses.remove(name);
			assertNotNull(name, expected);
			assertNotNull(picture(row, R.id.img));
			// load runs over the three bonus levels; for Ray every bonus picture must be absent.
			for (int load = 0; load < 3; load++) {
				assertEquals(expected[load], text(row, descriptions[load]));
				if (name.equals("Ray"))
					assertNull(picture(row, pictures[load]));
				else
					assertNotNull(picture(row, pictures[load]));
			}
		}
	}
}
