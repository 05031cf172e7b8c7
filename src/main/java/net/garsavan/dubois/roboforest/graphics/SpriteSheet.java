package net.garsavan.dubois.roboforest.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

import net.garsavan.dubois.roboforest.Utils;

/**
 * One row of square frames cut from a drawable; the side of a frame is the image's height. One
 * sheet is kept per drawable id.
 */
public class SpriteSheet {

	private static final SparseArray<SpriteSheet> sheets = new SparseArray<SpriteSheet>();

	/** Size of one frame */
	public final int w, h;

	private final Bitmap[] frames;

	private SpriteSheet(Bitmap image) {
		h = image.getHeight();
		w = h;
		// Integer division drops a leftover strip: a 200x64 image gives 3 frames of 64, and its
		// last 8 columns are never shown.
		frames = new Bitmap[image.getWidth() / w];
		for (int f = 0; f < frames.length; f++) {
			frames[f] = Bitmap.createBitmap(image, f * w, 0, w, h);
		}
	}

	/**
	 * Synchronized so two threads cannot both load one drawable; sheets are never removed, so each
	 * stays for the life of the process.
	 */
	public static synchronized SpriteSheet get(Context context, int drawableId) {
		SpriteSheet sheet = sheets.get(drawableId);
		if (sheet == null) {
			sheet = new SpriteSheet(Utils.loadImage(context, drawableId));
			sheets.put(drawableId, sheet);
		}
		return sheet;
	}

	public Bitmap getBitmap(int frame) {
		// A frame number outside 0 to frames.length-1 throws ArrayIndexOutOfBoundsException.
		return frames[frame];
	}

	/** Draws a frame with its top-left corner at x,y */
	public void paint(Canvas canvas, int frame, float x, float y) {
		canvas.drawBitmap(frames[frame], x, y, null);
	}
}
