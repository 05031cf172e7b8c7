package net.garsavan.dubois.roboforest.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import net.garsavan.dubois.roboforest.GameView;
import net.garsavan.dubois.roboforest.graphics.SpriteSheet;

public class DefenseMap extends GenericMap {

	/** All the different known terrains */
	public static final int MANYTREE = 0, TWOTREE = 1, STONE = 2, WATER = 3,
			VOLCANO = 4, STORM = 5, CRYSTAL = 6, ROAD = 7;

	/**
	 * Tower definitions
	 */
	public static final int TOWER = ROAD + 1, RAY = TOWER + 1;

	/** This boolean determine if we allow building towers close to the road */
	public boolean noTowerCloseToRoad;

	/** If we have sprites and display stuff */
	private SpriteSheet sprite;

	/**
	 * Create a quadrilateral map of terrain, drawn with the given sprite sheet
	 * 
	 * @param n
	 * @param m
	 * @param sprite
	 */
	public DefenseMap(int n, int m, SpriteSheet sprite) {
		super(n, m);
		this.sprite = sprite;
		// One cell spans a quarter of the sprite width and half its height, since neighbouring
		// cells overlap.
		coord.c = sprite.w / 4;
		coord.h = sprite.h / 2;
		noTowerCloseToRoad = false;
	}

	/**
	 * Create a Bitmap a the given size, and draw the map inside.
	 * 
	 * @param sx
	 *            the size in x
	 * @param sy
	 *            the size in y
	 * @return the map inside a bitmap
	 */
	public Bitmap createBitmap(int sx, int sy) {
		Bitmap result = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Matrix transform = new Matrix();
		transform.setRectToRect(new RectF(0, 0, coord.getXTotalSize(), coord
				.getYTotalSize()), new RectF(0, 0, sx, sy),
				Matrix.ScaleToFit.CENTER);
		canvas.concat(transform);
		canvas.setDrawFilter(GameView.setfil);
		draw(canvas);
		return result;
	}

	/**
	 * Draw the terrain of the game.
	 * 
	 * @param canvas
	 */
	public void draw(Canvas canvas) {
		int index;
		// We have to be careful: the upper side is before the downside, so
		// each row draws the even columns first, then the odd ones
		for (int j = 0; j < m; j++) {
			index = 0;
			while (index < n) {
				int ndx = coord.getIndexIJ(index, j);
				sprite.paint(canvas, getCase(ndx), coord.getX(ndx),
						coord.getY(ndx));
				index += 2;
			}
			index = 1;
			while (index < n) {
				int ndx = coord.getIndexIJ(index, j);
				sprite.paint(canvas, getCase(ndx), coord.getX(ndx),
						coord.getY(ndx));
				index += 2;
			}
		}
	}

	/**
	 * Test if we can build a tower at that point
	 * 
	 * @param ndx
	 * @return true if a tower can be built
	 */
	public boolean canBuild(int ndx) {
		boolean result = false;
		// -1 marks a position outside the map.
		if (ndx != -1) {
			int c = getCase(ndx);
			if (noTowerCloseToRoad) {
				// Only MANYTREE is buildable in this mode; otherwise TWOTREE is buildable too.
				result = c == MANYTREE;
			} else
				result = c <= TWOTREE;
		}
		return result;
	}

	/**
	 * Tell if a position is occupied by a tower.
	 * 
	 * @param ndx
	 * @return true is there is a tower
	 */
	public boolean hasTower(int ndx) {
		// Every value from TOWER (8) upward counts as a tower, RAY included.
		return ndx == -1 ? false : getCase(ndx) >= TOWER;
	}

	/**
	 * Tell if a position is occupied by a static node (2-6)
	 * 
	 * @param ndx
	 * @return true is there is a node.
	 */
	public boolean isNode(int ndx) {
		int c = getCase(ndx);
		return c >= STONE && c <= CRYSTAL;
	}

	/**
	 * Return the type of node that is at that position
	 * 
	 * @param ndx
	 * @return "target","ray","rate","range","power", the type of the node or an
	 *         exception
	 */
	public String nodeType(int ndx) {
		// STONE maps to "target" and CRYSTAL to "power"; values below STONE give a negative index
		// and throw.
		int t = (getCase(ndx) - STONE) % 5;
		String key[] = { "target", "ray", "rate", "range", "power" };
		return key[t];
	}

	/**
	 * Add a static node ( of range t ) at a particular point.
	 * 
	 * @param ndx
	 *            the position
	 * @param t
	 *            the type of node 0=target, 1=ray, etc... MUST be a position
	 *            that can build (no tower, no node) !
	 */
	public void addNode(int ndx, int t) {
		// Throws for an index out of range before anything is written.
		getCase(ndx);
		if (!isNode(ndx)) {
			// Node type t is stored as terrain t + STONE, so t must be 0 to 4 to stay within the
			// node range.
			setCase(ndx, t + STONE);
		}
	}

}
