/*
 * Models an area effect over a set of tower positions, drawn as a closed translucent polygon
 * through their cell centers. apply adds it to the status of each tower already in the tower list
 * and registers the remaining positions with watch.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Vector;

import net.garsavan.dubois.roboforest.map.DefenseMap;

public class Effect {
	DefenseMap defenseMap; 
	String key;
	Integer[] tower;
	private Path path;
	private int name;
	Paint paint;

	public Effect(DefenseMap defenseMap,Vector<Integer> tower,int color,int name,String key) {
		this.defenseMap=defenseMap;
		this.key=key;
		// The positions are copied into an array, so later changes to the vector don't affect the
		// outline.
		this.tower=tower.toArray(new Integer[tower.size()]);
		paint=new Paint();
	    paint.setColor(color);
	    paint.setAlpha(40);
		paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(8f);
	    paint.setStrokeCap(Paint.Cap.SQUARE);
	    paint.setStrokeJoin(Paint.Join.BEVEL);
	    path=new Path();
        // Needs at least one position. The first one starts the outline, and close joins the last
        // one back to it.
        int pos=this.tower[0];
 	    path.moveTo(defenseMap.coord.getXCenter(pos), defenseMap.coord.getYCenter(pos));
        for (int i=1;i<this.tower.length;i++) {
        	pos=this.tower[i];
    	    path.lineTo(defenseMap.coord.getXCenter(pos), defenseMap.coord.getYCenter(pos));
        }
        path.close();
        this.name=name;
	}
	void draw(Canvas canvas){
		// Fill and stroke share one Paint, so alpha and style are set again before each pass.
		paint.setAlpha(40);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path,paint);
	    paint.setAlpha(100);
	    paint.setStyle(Paint.Style.STROKE);
	    canvas.drawPath(path,paint);		
	}
	
	void apply(TowerList towerMan) {
		for (Integer t:tower) {
			Tower ti=towerMan.list.get(t);
			if (ti!=null)
				ti.status.addEffect(this);
			else
				towerMan.watch(t,this);
		}
	}
	public int getName() {
		return name;
	}
	
}
