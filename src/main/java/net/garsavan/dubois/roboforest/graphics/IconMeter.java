/*
 * Shows one integer as repeated copies of a single bitmap: config wraps the value in a one-entry
 * map under "value" and hands it to IconList. setValue writes into that same map, so config must
 * run first.
 */
package net.garsavan.dubois.roboforest.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class IconMeter extends IconList<String> {

	private Map<String, Integer> valueMap;

	public IconMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IconMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconMeter(Context context) {
		super(context);
	}

	public void config(int value, int max, Bitmap bitmap) {
		this.valueMap = new HashMap<String, Integer>();
		valueMap.put("value", value);
		// IconList keeps this map itself, so later puts show on the next draw.
		super.config(new IconList.SingleBitmap<String>(bitmap), max, valueMap);
	}

	public void setValue(int value) {
		valueMap.put("value", value);
		update();
	}

}
