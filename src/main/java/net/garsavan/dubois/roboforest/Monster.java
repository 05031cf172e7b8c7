package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import net.garsavan.dubois.roboforest.graphics.SpriteSheet;
import net.garsavan.dubois.roboforest.map.DefenseMap;
import net.garsavan.dubois.roboforest.mission.Path;

// An alien monster who came from its home and try to reach the porche of
// our presious RoboForest

public class Monster
{
    private static Paint paint = new Paint();
    private static Paint paintEffect = new Paint();
    static {
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL);
        // Translucent green, later recoloured per effect before each draw.
        paintEffect.setColor(0x3300FF00);
        paintEffect.setStyle(Paint.Style.FILL);
    }

    private int dir;// current direction
    private float oldX;// previous position
    private float oldY;

    GameView view;
    DefenseMap defenseMap;
    Path path;
    SpriteSheet sprite; // image of monster
    Paint p;
    public int level;
    float position;// position in the map
    float speed = 0.05f;// speed of the monster

    int hp;
    private int hpmax;
    int armor;

    int effect;

    public static final int RIGHT = 0;
    public static final int LEFT = 1;
    public static final int DOWN = 2;
    public static final int UP = 3;

    private int[] dx;
    private int[] dy;

    private RectF oval;

    Monster(GameView view, Path path, int level)
    {
        this.view = view;
        defenseMap = view.defenseMap;
        this.path = path;
        sprite = SpriteSheet.get(view.getContext(), R.drawable.robotsheet);
        position = 0;

        // Monster default parameters

        // Level
        this.level = level;

        // Grows quadratically: level 1 gives 5+40=45 hp, level 2 gives 16+40=56.
        hpmax = (level * 3 + 2) * level + 40; // level 1 : 45 hp
        hp = hpmax;

        // speed
        speed = 0.1f + 0.0005f * level;

        // FIXME Armor ?
        armor = level * 4;

        effect = 0;

        oval = new RectF();
    }

    Monster(GameView view, Path path, int level, int hp, float position)
    {
        // Restores a monster mid-path with saved hp and position.
        this(view, path, level);
        this.hp = hp;
        this.position = position;
    }

    public void act()
    {
        oldX = getX();
        oldY = getY();

        // Position is a fractional index along the path; the facing comes from the screen movement
        // this step.
        position += speed;
        // compute the direction
        float vx = getX() - oldX;
        float vy = getY() - oldY;
        if( vx > 0 )
        {
            dir = RIGHT;
        }
        else if( vx < 0 )
        {
            dir = LEFT;
        }
        else if( vy < 0 )
        {
            dir = UP;
        }
        else if( vy > 0 )
        {
            dir = DOWN;
        }
        // refresh attack effect
        effect = 0;
    }

    public boolean hasWon()
    {
        // The last path cell is index length-1; reaching it counts as a win.
        return position >= path.length()-1;
    }

    public int getClosestCase()
    {
        // Rounds to the nearest path cell: position 2.6 returns cell 3.
        return path.get((int) (position + 0.5f));
    }

    public float getX()
    {
        int x0 = defenseMap.coord.getXCenter(path.get((int) Math.floor(position)));
        int x1 = defenseMap.coord.getXCenter(path.get((int) Math.ceil(position)));
        // Linear interpolation between the two cell centres: position 1.25 is a quarter of the way
        // from cell 1 to cell 2.
        return x0 + (x1 - x0) * (position - (int) position);
    }

    public float getY()
    {
        int y0 = defenseMap.coord.getYCenter(path.get((int) Math.floor(position)));
        int y1 = defenseMap.coord.getYCenter(path.get((int) Math.ceil(position)));
        return y0 + (y1 - y0) * (position - (int) position);
    }

    public void draw(Canvas canvas)
    {
        float xc = getX();
        float yc = getY();
        float x = xc - sprite.w / 2;// x of the up left corner
        float y = yc - sprite.h / 2;// y of the up left corner

        if( effect > 0 )
        {
            // circle around attacked monster : color blended
            int margin = defenseMap.coord.getC() / 4;
            oval.set(x - margin, y - margin, x + sprite.w + margin, y + sprite.h + margin);

            // Each of the five low bits of effect draws one translucent oval in the matching
            // network colour.
            for( int i = 0; i < 5; i++ )
            {
                if( (effect & (1 << i)) != 0 )
                {
                    paintEffect.setColor(NodeNetwork.colors[i]);
                    paintEffect.setAlpha(0x44);
                    canvas.drawOval(oval, paintEffect);
                }
            }
        }

        // Draw the sprite
        sprite.paint(canvas, dir, x, y);

        // Top head
        if( hp > 0 )
        {
            // Half-width of the health bar: a full monster spans one cell size on each side of its
            // centre.
            float barWidth = (hp * defenseMap.coord.getC()) / (hpmax * 1.0f);

            canvas.drawRect(xc - barWidth, y - 5, xc + barWidth, y - 1, paint);
        }
    }

    /**
     * 
     * @param dmg
     *            maximum value of damages of the hit
     * @param pen
     *            armor penetration, capped at 1
     * @return true if this hit killed the monster
     */
    public boolean hit(float dmg, float pen)
    {
        boolean killed = false;
        dmg *= view.damageBonus;
        if( pen > 1 ) pen = 1;

        // Penetration removes that fraction of armor: pen 0.5 halves it; a cap of 1 keeps armor
        // from going negative.
        float armor = this.armor * (1 - pen);

        // Hits weaker than the effective armor do nothing; otherwise hp drops by dmg minus armor.
        if( !(dmg < armor) )
        {
            int hporg = hp;
            hp = (int) (hp + armor - dmg);
            // Rewards only the hit that crosses zero, so overkill does not pay twice.
            if( hp <= 0 && hporg > 0 )
            {
                // Kill it !
                Sound.play(R.raw.yes);

                view.addMoney(1);

                // Score
                view.kill++;
                killed = true;
            }
        }
        return killed;
    }

}
