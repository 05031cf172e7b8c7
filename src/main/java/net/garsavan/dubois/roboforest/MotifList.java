package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the five motifs, the hint effects on display, and per-type counts of available and spent
 * effects.
 */
public class MotifList
{
    /** hints motif list */
    public Set<Motif> list;

    /** current hint effect */
    private Set<Effect> current;

    /** Spent state */
    Map<String, Integer> spent;

    /** Number of possible effects */
    public Map<String, Integer> count;

    public MotifList()
    {
        current = new HashSet<Effect>();
        list = new HashSet<Motif>();

        // Set list of effects
        list.add(new Motif("rate", "bBBbBB", 0x50FF0000, R.string.rate));
        list.add(new Motif("range", "aBaCaBaC", 0x50FF7700, R.string.range));
        list.add(new Motif("ray", "bBbBbB", 0x500077FF, R.string.ray));
        list.add(new Motif("target", "aCfCaCfC", 0x50444444, R.string.target));
        list.add(new Motif("power", "cecBBBB", 0x50FF3377, R.string.power));

        // Hint list
        count = new HashMap<String, Integer>();
        for( Motif m : list )
        {
            count.put(m.key, 0);
        }

        // Spent values are stored as negative costs, so they can seed count directly.
        spent = new HashMap<String, Integer>();
        for( Motif m : list )
        {
            spent.put(m.key, 0);
        }
    }

    /**
     * Save current state of effect usage
     * 
     * @return bundle
     */
    Bundle saveSpent()
    {
        Bundle result = new Bundle();
        for( Map.Entry<String, Integer> entry : spent.entrySet() )
        {
            result.putInt(entry.getKey(), entry.getValue());
        }
        return result;
    }

    void loadSpent(Bundle bundle)
    {
        for( String key : bundle.keySet() )
        {
            spent.put(key, bundle.getInt(key));
        }
        // Resets hints so counts start again from the restored spent values.
        clear();
    }

    void addTower(TowerList towerList, int ndx)
    {

        // Add each kind of effect to the map
        for( Motif m : list )
        {
            m.addAll(towerList.defenseMap, towerList, ndx);
        }

    }

    /** Draw Adjacent effects */
    void draw(Canvas canvas)
    {
        for( Effect e : current )
        {
            e.draw(canvas);
        }
    }

    public int count(String key)
    {
        // Unknown types count as zero.
        Integer c = count.get(key);
        return (c == null) ? 0 : c;
    }

    /** Add effect to current hint list */
    public void add(Effect e)
    {
        current.add(e);
        Integer c = count.get(e.key);
        c = (c == null) ? 1 : c + 1;
        count.put(e.key, c);
    }

    /** Clear current hint list */
    void clear()
    {
        current.clear();

        // Update hint count
        // Decrement number of effects by number of used effect
        count = new HashMap<String, Integer>(spent);
    }

    public void remove(Effect e)
    {
        current.remove(e);
        Integer c = count.get(e.key);
        // Assumes e.key is in count; a missing key throws on unboxing.
        c--;
        count.put(e.key, c);
    }

    public void spend(int cost, String type)
    {
        Integer c = spent.get(type);
        // Spending 2 of a fresh type stores -2.
        c = (c == null) ? -cost : c - cost;
        spent.put(type, c);

        // Decrement the number of available hints
        c = count.get(type);
        // Throws if the type has never been counted.
        c -= cost;
        count.put(type, c);
    }

}
