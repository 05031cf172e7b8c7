/*
 * Keeps one description-producing effect per bonus kind in a static map keyed by string resource
 * ids, filled when the class is initialized. loadBonusImage later attaches a shared sprite sheet
 * and an index to four of those effects. getBitmap turns that index and a load level into a frame
 * number, three frames per index. Each description formats a localized string with the load level,
 * shifted by one for some kinds.
 */
package net.garsavan.dubois.roboforest;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import net.garsavan.dubois.roboforest.graphics.SpriteSheet;

public class Bonus {
	static final int TARGET = R.string.target;
	static final int RATE   = R.string.rate;
	static final int RANGE  = R.string.range;
	static final int POWER  = R.string.power;
	static final int RAY    = R.string.ray;
	/**
	 * Entries are created by the static block below, which runs before loadBonusImage can look
	 * them up.
	 */
	static Map<Integer,BonusEffect> map=new HashMap<Integer,BonusEffect>();
	   public static abstract class BonusEffect {
		 SpriteSheet sprite=null;
		 int ndx=-1;
		 void setDrawable(SpriteSheet sprite,int ndx) {
			 this.sprite=sprite;
			 this.ndx=ndx;
		 }
		 abstract String description(Context context,int load);
		 BonusEffect() {
		 }
		 BonusEffect(SpriteSheet sprite,int ndx) {
			 this.sprite=sprite;
			 this.ndx=ndx;
		 }
		 /**
		  * Frames are laid out three per index, so load 1 picks the first; for RATE at index 2 and
		  * load 2 the frame is 2*3+1=7. Returns null until a sprite sheet is attached, which
		  * loadBonusImage never does for RAY.
		  */
		 Bitmap getBitmap(int load) {
			return sprite==null ? null : sprite.getBitmap(ndx*3+(load-1)); 
		 }
	   }
	static void loadBonusImage(Context context){
        SpriteSheet sprite=SpriteSheet.get(context,R.drawable.bonus);
		int ndx=0;
		map.get(TARGET).setDrawable(sprite,ndx++);
		// sprite row 1 is skipped
		ndx++;
		map.get(RATE).setDrawable(sprite,ndx++);
		map.get(RANGE).setDrawable(sprite,ndx++);
		map.get(POWER).setDrawable(sprite,ndx++);
    }
	static {
		map.put(RAY,new BonusEffect() {
			@Override
			String description(Context context,int load) {
				// Only load level 1 or below has a description; higher levels yield null.
				return load>1 ? null :context.getString(R.string.ray_description);
			}
		});
		map.put(RANGE,new BonusEffect() {
			@Override
			String description(Context context,int load) {
				String format=context.getString(R.string.range_description); 
				// Range shows the load as is, unlike the kinds below that show load+1.
				return String.format(format,load);
			}
		});
		map.put(RATE,new BonusEffect() {
			@Override
			String description(Context context,int load) {
				String format=context.getString(R.string.firerate_description); 
				// The shown value is one more than the load, so load 1 displays 2.
				return String.format(format,load+1);
			}
		});
		map.put(TARGET,new BonusEffect() {
			@Override
			String description(Context context,int load) {
				String format=context.getString(R.string.maxtarget_desccription); 
				return String.format(format,load+1);
			}
		});
		map.put(POWER,new BonusEffect() {
			@Override
			String description(Context context,int load) {
				String format=context.getString(R.string.damage_description); 
				return String.format(format,load+1);
			}
		});
	}
}
