package net.garsavan.dubois.roboforest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import net.garsavan.dubois.roboforest.graphics.SpriteSheet;
import net.garsavan.dubois.roboforest.map.DefenseMap;

/**
 * A tower pattern traced on the hexagonal grid; matching it grants an effect.
 */
public class Motif
{
    /** Name of the Motif */
    public String key;

    /** Motif shape
     * 
     * One letter per step: the letter gives the turn to take, an upper case
     * letter means that a tower is needed at this step.
     */
    String shape;

    /** Pre-defined shifts */
    Integer[] shifts;

    /** Length of the motif */
    int rep;

    /** Absolute vertice (index in the map, -1 if outside the map) */
    protected Vector<Integer> vertice;

    /** Color of the associated effect */
    int color;

    /** Name of the associated effect */
    public int name;

    private Bitmap bitmap = null;

    /**
     * Create a new Motif for testing.
     * 
     * <ol>
     * <li>Create shifts table</li>
     * </ol>
     * 
     * @param key
     * @param shape
     * @param color
     * @param name
     */
    Motif(String key, String shape, int color, int name)
    {
        this.key = key;
        this.color = color;
        this.name = name;

        vertice = new Vector<Integer>();

        this.shape = shape;

        // Counts how many single-letter rotations bring the shape back to itself, which is its
        // period.
        int rep = 0;

        // String matching. Shift the motif and test the resulting string

        // List of equivallent shifts
        Vector<Integer> s = new Vector<Integer>();
        s.add(0);// Main position
                 // Initial position
        String shift = shape;
        boolean equals;

        // stop when the rotated shape equals the original one
        do
        {
            rep++;

            // Shift and compare
            shift = shift.substring(1) + shift.charAt(0);
            equals = shift.equals(shape);
            if( !equals )
            {
                // a tower on the center doesn't count
                if( hasTower(rep - 1) ) s.add(rep);
            }
        }
        while( !equals );

        shifts = s.toArray(new Integer[s.size()]);
        this.rep = rep;
    }

    int getDir(int index)
    {
        // Letter 'a' means no turn, 'b' one sixth turn, and so on; upper and lower case give the
        // same turn.
        return shape.toLowerCase(Locale.US).charAt(index % shape.length()) - 'a';
    }

    /** Returns true if the step at this index needs a tower */
    boolean hasTower(int index)
    {
        // Upper-case letters sort before 'a', so they mark steps that need a tower.
        return shape.charAt(index % shape.length()) < 'a';
    }

    Bitmap createImage(Context context, DefenseMap defenseMap)
    {
        if( bitmap == null )
        {

            // Two steps:
            // 1. Compute smallest IJMap from the shape
            // 2. Create a TowerList, add effects and memorize image

            // step 1 : test the shape only
            int i = 4; // Initial position
            int j = 5;
            int ndx = defenseMap.coord.getIndexIJ(i, j);
            int imax = i, jmax = j, imin = i, jmin = j;
            int direction = 0; // Direction : the value change after each side
                               // from right to "up right"

            for( int p = 0; p < shape.length(); p++ )
            {
                ndx = defenseMap.coord.next(ndx, direction);
                direction = (direction + getDir(p)) % 6;
                i = defenseMap.coord.getI(ndx);
                j = defenseMap.coord.getJ(ndx);
                if( i < imin ) imin = i;
                if( i > imax ) imax = i;
                if( j < jmin ) jmin = j;
                if( j > jmax ) jmax = j;
            }

            // Now create a temp IJMap
            // Size is multiple of 2
            i = 4 - (imin / 2) * 2;
            j = 5 - jmin;
            int width = imax - ((imin / 2) * 2) + 1;
            int height = jmax - jmin + 1;
            DefenseMap motifMap = new DefenseMap(width, height, SpriteSheet.get(context, R.drawable.map));
            ndx = motifMap.coord.getIndexIJ(i, j);
            direction = 0; // Direction : the value change after each side from
                           // right to "up right"

            TowerList towerList = new TowerList(motifMap);

            for( int p = 0; p < shape.length(); p++ )
            {
                ndx = motifMap.coord.next(ndx, direction);
                direction = (direction + getDir(p)) % 6;
                if( hasTower(p) ) towerList.addTower(ndx);
            }

            ndx = motifMap.coord.getIndexIJ(i, j);
            // Traced from the same start with no shift so the effect covers the towers just
            // placed.
            Effect e = test(ndx, 0, 0, motifMap, null);

            bitmap = Bitmap.createBitmap(motifMap.coord.getXTotalSize(), motifMap.coord.getYTotalSize(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            motifMap.draw(canvas);
            e.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Walks the shape from ndx; returns null on mismatch. With toBuild given, buildable empty
     * cells needed by the shape are collected, and a result is returned only when at least one is
     * missing.
     */
    Effect test(int ndx, int direction, int shift, DefenseMap defenseMap, Set<Integer> toBuild)
    {
        Effect e = null;
        int cpt = 0;
        // Vertice are overwritten by each test, so createEffect must be called before the next
        // test.
        vertice.clear();

        int miss = 0;
        boolean hint = (toBuild != null);
        int missed[] = null;
        if( hint )
        {
            missed = new int[shape.length()];
        }

        int i = defenseMap.coord.getI(ndx);
        int j = defenseMap.coord.getJ(ndx);

        // go along towers in the shape
        do
        {
            // The row is computed from the old column before the column is updated, as both use
            // the pre-move position.
            j = defenseMap.coord.nextJ(i, j, direction);
            i = defenseMap.coord.nextI(i, j, direction);

            ndx = defenseMap.coord.getIndexIJ(i, j);

            direction = (direction + getDir(cpt + shift)) % 6;

            // Shift
            if( hint )
            {
                // Test the match
                // 2 matching mode : strict and hint
                if( hasTower(cpt + shift) && !defenseMap.hasTower(ndx) )
                {
                    if( defenseMap.canBuild(ndx) )
                    {
                        // Hint mode
                        // Save, one more tower
                        missed[miss] = ndx;
                        miss++;
                    }
                    else
                    {
                        // No luck here
                        return e;
                    }
                }

                if( !hasTower(cpt + shift) && defenseMap.hasTower(ndx) )
                {
                    // No luck
                    return e;
                }
            }
            else
            {
                // Strict mode: every step must have a tower exactly where the shape needs one.
                if( hasTower(cpt + shift) != defenseMap.hasTower(ndx) ) return e;
            }

            // Add vertice
            if( ndx != -1 ) vertice.add(ndx);

            cpt++;
        }
        while( cpt < shape.length() );

        // In hint mode a complete existing match is not reported, since nothing would need
        // building.
        if( !hint || miss != 0 )
        {
            // We have a match or a hint
            if( hint )
            {
                for( cpt = 0; cpt < miss; cpt++ )
                {
                    toBuild.add(missed[cpt]);
                }
            }

            e = createEffect(defenseMap);
        }
        return e;
    }

    /**
     * Add all potential effect the the map.
     * 
     * This method does creates effects but does not save them in the tower
     * list.
     * 
     * @param defenseMap
     *            the map to test
     * @param effects
     *            collection receiving the found effects
     * @param ndx
     *            index of the tower
     * @param toBuild
     *            receives the indexes of the missing towers
     */
    void addHint(DefenseMap defenseMap, Collection<Effect> effects, int ndx, Set<Integer> toBuild)
    {
        // 2 loops: on direction, and on shift

        for( int direction = 0; direction < 6; direction++ )
        {
            // Every rotation of the start direction times every starting shift is tried: 6 times
            // shifts.length tests.
            for( int shift : shifts )
            {
                Effect e = test(ndx, direction, shift, defenseMap, toBuild);
                if( e != null ) effects.add(e);
            }
        }
    }

    /**
     * Add all potential effect the the map.
     * 
     * This method does creates and save effect in the tower list.
     * 
     * @param towerList
     *            the towerlist which contain this motif
     * @param ndx
     *            index of the tower
     */
    void addAll(DefenseMap defenseMap, TowerList towerList, int ndx)
    {
        // 2 loops: on direction, and on shift

        for( int direction = 0; direction < 6; direction++ )
        {
            for( int shift : shifts )
            {
                Effect e = test(ndx, direction, shift, defenseMap, null);
                if( e != null )
                {
                    towerList.motif.add(e);
                    e.apply(towerList);
                }
            }
        }
    }

    /**
     * Create the effect for the vertice of the last match.
     */
    public Effect createEffect(DefenseMap defenseMap)
    {
        return new Effect(defenseMap, vertice, color, name, key);
    }

}
