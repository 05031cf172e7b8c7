package net.garsavan.dubois.roboforest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import net.garsavan.dubois.roboforest.score.ScoreActivity;

/**
 * Helpers shared by the screens: images, preferences, the soft keyboard, strings by name and the
 * options menu.
 */
public class Utils {

	/**
	 * BitmapFactory returns null when the resource cannot be decoded as an image.
	 */
	public static Bitmap loadImage(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * commit() writes to storage before it returns, so the caller waits for the disk; the success
	 * flag it returns is dropped.
	 */
	public static void commit(SharedPreferences.Editor editor) {
		editor.commit();
	}

	public static void closeIME(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** The string resource of that name, as the motif and node keys name them */
	public static String getStringResourceByName(Context context, String name) {
		// A name with no string resource gives id 0, and getString then throws
		// Resources.NotFoundException.
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}

	/**
	 * Opens the screen of an options menu entry.
	 *
	 * @return true when the item was one of the menu's entries
	 */
	public static boolean doMenu(Activity activity, MenuItem item) {
		Class<?> screen;
		switch (item.getItemId()) {
		case R.id.playmenu:
			screen = GameActivity.class;
			break;
		case R.id.scoremenu:
			screen = ScoreActivity.class;
			break;
		case R.id.helpmenu:
			screen = HelpActivity.class;
			break;
		case R.id.prefmenu:
			screen = PrefActivity.class;
			break;
		default:
			return false;
		}
		activity.startActivity(new Intent(activity, screen));
		return true;
	}
}
