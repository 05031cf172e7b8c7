/*
 * Builds a scored summary of a finished game, or rebuilds one from stored fields, and shows it.
 * The GameView constructor turns game counts into ScoreElement entries. It folds them into score
 * with computeScore and joins their codes into scoreList. display parses scoreList again to fill
 * one row per element and to recompute score. The mission string is split on ':' into spec, a size
 * text, the path and optional resource flags, which getMapDescription, getBitmap and the list
 * icons use. compareTo puts higher scores first.
 */
package net.garsavan.dubois.roboforest.score;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.garsavan.dubois.roboforest.GameView;
import net.garsavan.dubois.roboforest.R;
import net.garsavan.dubois.roboforest.Tower;
import net.garsavan.dubois.roboforest.mission.Mission;

public class Score implements Comparable<Object>{
	/**
	 * Indexed by spec.pathLength and spec.difficulty in getMapDescription, so both must be 0 to 2.
	 */
	private static final int[] pathString = new int[]{
		R.string.shortPath,R.string.mediumPath,R.string.longPath};
	private static final int[] diffString = new int[]{
		R.string.easy, R.string.normal, R.string.hard};
	public String[] res;
	Mission.Spec spec;
	String dim;
	String path;
	public Score(String name, GameView gameView) {
		// Starts from score 0; the elements built below add to it through computeScore.
		this(name, 0, gameView.getLevel(), gameView.mission.toString());
		ArrayList<ScoreElement> list = new ArrayList<ScoreElement>();
		list.add(new ScoreElement("KIL", gameView.kill));
		list.add(new ScoreElement("MON", gameView.money));
		list.add(new ScoreElement("LVL", gameView.getLevel()));
		list.add(new ScoreElement("TOW", gameView.tower.list.size()));
		int nod = gameView.network.node.keySet().size();
		if(nod > 0)
			list.add(new ScoreElement("NOD", nod));
		// Tower levels above 5 are counted as 5; level 0 is counted but never listed.
		int[] bo = new int[6];
		for(Tower t : gameView.tower.list.values()) {
			int lvl = t.status.lvl;
			if(lvl>5)
				lvl = 5;
			bo[lvl] ++;
		}
		for(int i = 1; i <= 5; i ++) {
			if(bo[i]>0)
				list.add(new ScoreElement("BO"+i, bo[i]));
		}
		int[] ln = new int[4];
		// Counts network effects by how many bits each value has set; only the counts for 1 to 3
		// bits are listed.
		for(Integer i: gameView.network.effect.values()) {
			ln[Integer.bitCount(i)] ++;
		}
		for(int i = 1; i <= 3; i ++) {
			if(ln[i]>0)
				list.add(new ScoreElement("LN"+i, ln[i]));
		}
		int dif=gameView.mission.spec.difficulty;
		list.add(new ScoreElement("DIF", dif));
		// Inverted so a shorter path or smaller map scores more: pathLength 0 gives 2.
		int lgt = 2 - gameView.mission.spec.pathLength;
		list.add(new ScoreElement("LGT", lgt));
		int sze = 2-gameView.mission.spec.size;
		list.add(new ScoreElement("SZE", sze));
		int res = gameView.mission.spec.res;
		// A negative res gains 5 (-2 gives 3); otherwise 5 minus its set bits, so a mask with two
		// bits set gives 3.
		if(res < 0) {
			res += 5;
		} else {
			res = 5-Integer.bitCount(res);
		}
		list.add(new ScoreElement("RES", res));
		this.scoreList = null;
		// Each element receives the running total and returns the new one; its code is appended to
		// the comma-joined list.
		for(ScoreElement se: list) {
			this.score = se.computeScore(this.score);
			this.scoreList = (this.scoreList==null) ? 
					se.code() : 
					this.scoreList + "," + se.code();
		}
	}

	public Score(String name, int score, int level, String mission,
			String scoreList) {
		this(name, score, level, mission);
		this.scoreList = scoreList;
		if(scoreList != null) {
			int sum = 0;
			for(String se : scoreList.split(",")) {
				sum = new ScoreElement(se).computeScore(sum);
			}
		}
	}

	private Score(String name, int score, int level, String mission) {
		this.name = name;
		this.level = level;
		this.score = score;
		this.mission = mission;
		this.bitmap = null;
		// Expected form is spec:dim:path with an optional fourth resource part; fewer than three
		// parts leave spec, dim and path null.
		String[] m = mission.split(":");
		if(m.length>=3) {
			this.spec= m[0].length()>0?new Mission.Spec(m[0]):null;
			this.dim = m[1];
			this.path = m[2];
			if(m.length >= 4){
				res = m[3].split(",");
			}
		}
	}

	String name;
	int level;
	int score;
	String mission;
	String scoreList;
	Bitmap bitmap;

	public void display(ViewGroup view) {
		if(view != null) {
			// Every known element row is hidden first, so only rows named in scoreList end up
			// visible.
			for(ScoreElement se : ScoreElement.map.values()) {
				View subView = view.findViewById(se.id);
				subView.setVisibility(View.INVISIBLE);
			}
			if(scoreList != null) {
				// The shown score is recomputed from scoreList and replaces the stored value.
				score = 0;
				for(String s : scoreList.split(",")) {
					ScoreElement se = new ScoreElement(s);
					score = se.computeScore(score);
					ViewGroup subView = (ViewGroup) view.findViewById(se.id);
					((TextView)subView.findViewById(R.id.textViewName)).setText(se.getName());
					((TextView)subView.findViewById(R.id.textViewValue)).setText(se.getValue());
					((TextView)subView.findViewById(R.id.textViewQuant)).setText(se.getLevel());
					((TextView)subView.findViewById(R.id.textViewRate)).setText(se.getRate());
					subView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public int compareTo(Object arg) {
		Score other = (Score) arg;
		// Higher score sorts first; equal scores fall back to the mission string. A non-Score
		// argument throws ClassCastException.
		return (this.score<other.score)?1:
			((this.score>other.score)?-1:mission.compareTo(other.mission));
	}

	public Bitmap getBitmap(Context context) {
		// The minimap is cached; a failed build leaves it null, so the next call tries again.
		Bitmap b = this.bitmap;
		if(b!=null)
			return b;
		if(spec != null && path != null)
			try {
				Mission m = getMission(context);
				int val = (int) context.getResources().getDimension(R.dimen.minimap);
				this.bitmap = m.createBitmap(context, val, val, false);
				b = this.bitmap;
			} catch(Exception e) {
				e.printStackTrace();
			}
		return b;
	}

	Mission getMission(Context context) {
		return Mission.decode(context, mission);
	}

	public String getMapDescription(Context context) {
		// Returns null when the mission string had no spec.
		return (spec==null)?null:
			context.getString(diffString[spec.difficulty])+" "+
				dim+" - " + context.getString(pathString[spec.pathLength]);
	}

	public String getId() {
		return name + mission + scoreList;
	}
}
