package net.garsavan.dubois.roboforest.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

import net.garsavan.dubois.roboforest.R;

public class IconList<Key> extends View {

	public interface BitmapFactory<Key> {

		/** Return the Bitmap associated to the key */
		public Bitmap get(Key key);

		/** Return the width of icons */
		public float getWidth();

		/** Return the height of icons */
		public float getHeight();

	}

	public static class SingleBitmap<Key> implements BitmapFactory<Key> {

		private Bitmap bitmap;

		public SingleBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public Bitmap get(Key key) {
			return bitmap;
		}

		@Override
		public float getWidth() {
			return bitmap.getWidth();
		}

		@Override
		public float getHeight() {
			return bitmap.getHeight();
		}

	}

	public static class HashMapBitmapFactory<Key> implements
			BitmapFactory<Key> {

		private final Map<Key, Bitmap> map;

		public HashMapBitmapFactory(Map<Key, Bitmap> map) {
			this.map = map;
		}

		@Override
		public Bitmap get(Key key) {
			return map.get(key);
		}

		@Override
		public float getWidth() {
			// Size comes from an arbitrary entry, so all bitmaps are expected to share one size;
			// an empty map throws.
			return map.values().iterator().next().getWidth();
		}

		@Override
		public float getHeight() {
			return map.values().iterator().next().getHeight();
		}

	}

	public static class SpriteFactory<Key> implements BitmapFactory<Key> {

		SpriteSheet sprite;

		public SpriteFactory(SpriteSheet sprite) {
			this.sprite = sprite;
		}

		protected int keyToInt(Key key) {
			// Keys must be Integers, otherwise the cast throws ClassCastException.
			return (Integer) key;
		}

		@Override
		public Bitmap get(Key key) {
			return sprite.getBitmap(keyToInt(key));
		}

		@Override
		public float getWidth() {
			return sprite.w;
		}

		@Override
		public float getHeight() {
			return sprite.h;
		}

	}

	protected Map<Key, Integer> value;

	private int max = 0;

	protected float sep = 0; // space between icon
	protected boolean oneLinePerType = true;

	private BitmapFactory<Key> bitmap = null;

	private Matrix transform = null;

	private float scale;

	/**
	 * Shared by every instance because it is static.
	 */
	private static Paint paint = new Paint();

	private static PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);

	public IconList(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(context, attrs);
	}

	public IconList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
	}

	private void readAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.IconList, 0, 0);
		try {
			max = a.getInteger(R.styleable.IconList_max, 0);
			oneLinePerType = a.getBoolean(R.styleable.IconList_oneLinePerType,
					false);
			sep = a.getFloat(R.styleable.IconList_sep, 0);
		} finally {
			a.recycle();
		}
	}

	public IconList(Context context) {
		super(context);
	}

	public void config(BitmapFactory<Key> bitmap, int max,
			Map<Key, Integer> value) {
		this.value = value;
		this.max = max;
		this.bitmap = bitmap;
		// The scale depends on value.size(), so it must be recomputed whenever the map changes.
		updateRatio();
		invalidate();
	}

	private void updateRatio() {
		if (bitmap != null) {
			// With one line per type the height must hold value.size() rows with sep icon heights
			// between them: 3 types, sep 0.5 gives 3.5 icon heights, so scale = viewHeight / (3.5
			// * iconHeight).
			scale = oneLinePerType ? getHeight() * 1f
					/ (bitmap.getHeight() * ((sep + 1) * value.size() - sep))
					: getHeight() * 1f / bitmap.getHeight();
			if (transform == null)
				transform = new Matrix();
			transform.setScale(scale, scale);
		}
	}

	public void update() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Also guards against value being null before config, though updateRatio needs value
		// whenever a factory is set.
		if (bitmap == null || value.isEmpty())
			return;
		canvas.drawARGB(0, 0, 0, 0);
		canvas.setDrawFilter(setfil);
		canvas.save();
		canvas.concat(transform);
		// slots is the icon count used to space icons across the width; perEntry caps how many
		// icons each entry draws.
		int slots = max, perEntry = max;
		int total = 0;
		int cat = value.values().size();
		for (int i : value.values())
			if (oneLinePerType) {
				if (i > total)
					total = i;
			} else
				total += i;
		// With no positive limit configured, spacing is based on the largest count (one line per
		// type) or the sum of all counts; otherwise the limit is shared evenly among the entries.
		if (max <= 0)
			perEntry = slots = total;
		else
			perEntry /= cat;
		// Spacing in unscaled units chosen so the last icon ends at the right edge; with slots = 1
		// and no sep the divisor is zero.
		float dx = (getWidth() / scale - 1 - bitmap.getWidth())
				/ (slots + (cat - 1) * sep - 1);
		// Without a fixed limit, icons are never spread further apart than one icon width.
		if (max <= 0 && dx > bitmap.getWidth())
			dx = bitmap.getWidth();
		float i = 0;
		int j = 0;
		for (Map.Entry<Key, Integer> entry : value.entrySet()) {
			// An entry draws at most perEntry icons.
			for (int cpt = 0; cpt < entry.getValue() && cpt < perEntry; cpt++) {
				canvas.drawBitmap(bitmap.get(entry.getKey()),
						i * dx, oneLinePerType ? j * (1 + sep)
								* bitmap.getHeight() : 0, paint);
				i++;
			}
			j++;
			i += sep;
			// One line per type restarts each row at the left; with a limit, each entry starts in
			// its own slot of perEntry + sep icons.
			if (oneLinePerType) {
				i = 0;
			} else if (max > 0)
				i = j * (perEntry + sep);
		}
		canvas.restore();
	}

	/** In case size of views change, We have to recompute the scalling matrix */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateRatio();
	}

}
