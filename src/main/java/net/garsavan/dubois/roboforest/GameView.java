/*
 * Runs a tower-defense board as an Android view: setMission builds the map, path, wave, tower list
 * and node network from a Mission, and a RefreshHandler keeps calling update and then invalidate
 * every 30 ms while the game is neither paused nor over. Each update spawns monsters from the
 * wave, moves them, removes those that reached the end or lost all hit points, lets towers damage
 * and fire, advances the node network and checks the scenario's win and lose rules. onDraw renders
 * everything through the transform matrix, and onTouchEvent maps touches back through its inverse
 * to a tile index, where a tap buys a tower and a drag from a node buys a link. Life and money
 * changes are pushed to the IconList meters and text views, and the save and restore methods
 * round-trip mission, towers, monsters, wave, counters, damage effects and network through a
 * Bundle.
 */
package net.garsavan.dubois.roboforest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.garsavan.dubois.roboforest.graphics.IconList;
import net.garsavan.dubois.roboforest.graphics.IconMeter;
import net.garsavan.dubois.roboforest.graphics.RuneList;
import net.garsavan.dubois.roboforest.map.DefenseMap;
import net.garsavan.dubois.roboforest.mission.Mission;
import net.garsavan.dubois.roboforest.mission.Path;
import net.garsavan.dubois.roboforest.player.Player;
import net.garsavan.dubois.roboforest.score.Score;
import net.garsavan.dubois.roboforest.score.ScoreList;

/**
 * Main View class.
 * <p>
 * GameView is the main class for the rendering engine.
 */
public class GameView extends View
{
	/**
	 * Drives the frame loop on the Looper of the thread that constructs the view, holding the view
	 * only through a WeakReference so queued delayed messages do not keep a discarded view alive.
	 */
	static class RefreshHandler extends Handler
	{
		WeakReference<GameView> weak;

		RefreshHandler(GameView view)
		{
			super();
			weak = new WeakReference<GameView>(view);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GameView view = weak.get();
			// a view discarded meanwhile gets no more frames
			if (view != null)
			{
				view.update();
				view.invalidate();
			}
		}

		/**
		 * Removes any pending frame message before posting a new one, so repeated calls keep at
		 * most one frame queued.
		 */
		public void sleep(long delay)
		{
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	/**
	 * Preferred size for onMeasure; setMission overwrites both with the current map's total size,
	 * and being static they are shared by every GameView instance.
	 */
	static private int TARGET_HEIGHT = 800;
	static private int TARGET_WIDTH = 600;

	// Drawable elements
	private Bitmap lifeBitmap;
	private Bitmap towerBitmap;
	private Bitmap coinBitmap;
	float damageBonus;

	public DefenseMap defenseMap;

	private Vector<Effect> effects;

	// Wave delay bar
	private static Paint paint = new Paint();
	private static Paint hintPaint;
	private static Paint inkPaint;
	private static Paint darkPaint;
	public static PaintFlagsDrawFilter setfil;
	static PaintFlagsDrawFilter remfil;

	/**
	 * Indices into meter, matching the order of the icons passed to setIconList.
	 */
	private static final int LIFE = 0;
	private static final int MONEY = 1;
	private static final int TOWER = 2;
	private static final int RUNES = 3;
	private IconList meter[];

	// Manager
	public Vector<Monster> monster;

	public TowerList tower;

	public NodeNetwork network;

	public Wave wave;

	// Status
	public int earned;
	public int kill;

	public int life;
	public int money;
	boolean lost;
	boolean won;

	protected boolean numbers;

	/**
	 * transform maps map coordinates to view pixels for drawing and reverse maps touch points
	 * back; setZoom recomputes both together.
	 */
	private Matrix transform;
	private Matrix reverse;

	private String levelString;
	private String killString;
	private TextView levelView;
	private TextView killView;

	// Regular update
	private RefreshHandler mRedrawHandler = new RefreshHandler(this);

	// Motif building
	private Map<Motif, Set<Integer>> toBuild;

	// User interaction management
	private int select;
	/**
	 * Tile where the current touch started; reset to -1 on ACTION_UP.
	 */
	private int from;
	/**
	 * Tiles the node at from can link to, drawn as hints during a drag; null when no link drag is
	 * in progress.
	 */
	private Set<Integer> possibleNode;
	/**
	 * Tile whose motif hints are shown, or -1; while set, towers are not painted.
	 */
	int show;
	public Mission mission;
	Path path;

	private Set<Monster> toRemove;

	private boolean pause;

	public GameView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Unlike the other constructors, this one hands the application context to init.
	 */
	public GameView(Context context)
	{
		super(context);
		init(context.getApplicationContext());
	}

	/**
	 * Paints and filters are static and shared by every instance; setfil turns bitmap filtering on
	 * and remfil clears that flag again.
	 */
	static
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF226699);

		hintPaint = new Paint();
		hintPaint.setStyle(Paint.Style.FILL);
		hintPaint.setColor(0xFF226699);
		hintPaint.setStrokeWidth(6.0f);

		inkPaint = new Paint();
		inkPaint.setStyle(Paint.Style.FILL);
		inkPaint.setColor(0xFFFFCC22);
		inkPaint.setTypeface(Typeface.SANS_SERIF);
		inkPaint.setTextSize(72);
		inkPaint.setTextAlign(Paint.Align.CENTER);

		darkPaint = new Paint();
		darkPaint.setStyle(Paint.Style.FILL);
		darkPaint.setColor(0x88222222);

		setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
		remfil = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
	}

	/**
	 * In the layout editor a fixed easy mission is created so the preview shows a board.
	 */
	void init(Context context)
	{
		transform = new Matrix();
		reverse = new Matrix();

		coinBitmap = Utils.loadImage(context, R.drawable.coin);
		lifeBitmap = Utils.loadImage(context, R.drawable.life);
		towerBitmap = Utils.loadImage(context, R.drawable.towerico);

		Bonus.loadBonusImage(context);
		levelString = context.getString(R.string.level);
		killString = context.getString(R.string.kill);
		select = -1;
		show = -1;

		effects = new Vector<Effect>();

		toBuild = new HashMap<>();
		possibleNode = null;

		if (this.isInEditMode())
			setMission(new Mission(new Mission.Spec(Mission.EASY, Mission.SMALL_MAP, Mission.SHORT_PATH, -2)));
	}

	/**
	 * Expects four icons in LIFE, MONEY, TOWER, RUNES order. Money is split so the coin meter
	 * shows money % 10 and the tower meter money / 10: money 37 shows 7 coins and 3 towers.
	 */
	public void setIconList(IconList ... icons)
	{
		meter = icons;
		((IconMeter) meter[LIFE]).config(life, 10, Utils.loadImage(getContext(), R.drawable.life));
		((IconMeter) meter[MONEY]).config(money % 10, 10, Utils.loadImage(getContext(), R.drawable.coin));
		((IconMeter) meter[TOWER]).config(money / 10, 5, Utils.loadImage(getContext(), R.drawable.towerico));
		((RuneList) meter[RUNES]).config(this);
	}

	public void updateLife()
	{
		if (meter != null)
			((IconMeter) meter[LIFE]).setValue(life);
	}

	public void updateMoney()
	{
		if (meter != null)
		{
			((IconMeter) meter[MONEY]).setValue(money % 10);
			((IconMeter) meter[TOWER]).setValue(money / 10);
		}
	}

	private void updateRune()
	{
		if (meter != null)
			((RuneList) meter[RUNES]).update();
	}

	public void restart()
	{
		setMission(Mission.getPreferedMission(getContext())); 
		invalidate();
	}

	/**
	 * After a loss a fresh mission is loaded instead of restarting the wave.
	 */
	public void startWave()
	{
		if (lost)
		{
			this.restart();
		}
		else
		{
			wave.restart();
			updateView();
		}
	}

	public void setTextView(TextView view)
	{
		levelView = view;
		updateView();
	}

	public void updateView()
	{
		if (levelView != null)
			levelView.setText(levelString + wave.level);

		if (killView != null)
		{
			killView.setText(killString + kill);
		}

		updateLife();
		updateMoney();
	}

	/**
	 * Requires 10 money per motif and at least numberMotif motifs of motifType; only with dobuy
	 * true are both spent. For example 2 motifs with money 15 fails since 15 - 20 < 0. onDraw
	 * calls it with false just to choose filled or outlined hints.
	 */
	public boolean buyNode(int numberMotif, String motifType, boolean dobuy)
	{

		boolean ok = true;
		if (money - numberMotif * 10 < 0 || tower.motif.count(motifType) < numberMotif)
		{
			ok = false;
		}

		if (ok && dobuy)
		{
			addMoney(-numberMotif * 10);
			tower.motif.spend(numberMotif, motifType);
			updateRune();
		}

		return ok;
	}

	/**
	 * A change that would make money negative is rejected and money is left as is: money 5 with
	 * dif -10 returns false.
	 */
	public boolean addMoney(int dif)
	{
		boolean ok = true;

		if (money + dif < 0)
			ok = false;
		else
		{
			money += dif;
			if (dif > 0)
				earned += dif;

			updateView();
		}
		return ok;
	}

	/**
	 * The change is applied even when life falls below zero; in that case false is returned and
	 * the view is not refreshed.
	 */
	public boolean addLife(int dif)
	{
		boolean ok = true;

		life += dif;
		if (life < 0)
			ok = false;
		else
			updateView();

		return ok;
	}

	// Draw the whole board + overlay
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawColor(0xFF334422);

		if (defenseMap !=null)
		{

			// Bitmap filtering is on while map, towers, monsters and network are drawn in map
			// coordinates.
			canvas.setDrawFilter(GameView.setfil);
			canvas.concat(transform);

			// Delay bar shown between waves
			if (monster.isEmpty())
			{
				// Between waves a bar below the map grows with wave.getDelay(): a delay of 0.5
				// fills half the map width.
				float hauteur = defenseMap.coord.getYTotalSize() + 10;
				float largeur = defenseMap.coord.getXTotalSize();
				canvas.drawRect(0, hauteur, wave.getDelay() * largeur, hauteur + 40, paint);
			}

			// Draw the hexagonal map
			defenseMap.draw(canvas);

			// While dragging from a node, each reachable tile gets a line and circle in that node
			// type's color, filled when 2 motifs of the type and 20 money are available and
			// outlined otherwise.
			if (possibleNode != null)
			{
				hintPaint.setColor(NodeNetwork.colors[NodeNetwork.typeToId.get(defenseMap.nodeType(from))]);
				hintPaint.setAlpha(170);
				boolean buy = buyNode(2, defenseMap.nodeType(from), false);
				hintPaint.setStyle(buy ? Paint.Style.FILL : Paint.Style.STROKE);
				for (int i : possibleNode)
				{
					canvas.drawLine(defenseMap.coord.getXCenter(from), defenseMap.coord.getYCenter(from), defenseMap.coord
							.getXCenter(i), defenseMap.coord.getYCenter(i), hintPaint);
					canvas.drawCircle(defenseMap.coord.getXCenter(i), defenseMap.coord.getYCenter(i), defenseMap.coord.getC() * 1.5f,
							hintPaint);
				}
			}



			if (show == -1)
			{
				tower.paint(canvas);
			}

			for (Monster m : monster)
			{
				m.draw(canvas);
			}

			network.paint(canvas);

			// Filtering is switched off before damage effects are drawn.
			canvas.setDrawFilter(GameView.remfil);
			tower.drawDamage(canvas);


			if (show != -1)
			{
				// Highlight tiles for building a motif (tiles nearby)
				int delta=defenseMap.coord.getC();



				// effect
				for (Effect e : effects)
				{
					e.draw(canvas);
				}


				int num=0;
				// Spreads motif hints evenly around each tile at distance delta: with 4 motifs
				// they sit at 0, 90, 180 and 270 degrees. An empty toBuild gives an infinite step,
				// but then the loop below never runs.
				double angleStep=Math.PI*2.0/toBuild.size();
				// build hints
				for (Map.Entry<Motif, Set<Integer>> entry : toBuild.entrySet())
				{
					hintPaint.setColor(entry.getKey().color);
					hintPaint.setAlpha(170);
					for (int i : entry.getValue())
					{

						// Tiles already watched by a tower are outlined, others filled.
						hintPaint.setStyle(tower.watch.containsKey(i)?Paint.Style.STROKE:Paint.Style.FILL);
						canvas.drawCircle(
								defenseMap.coord.getXCenter(i)+(float)(delta*Math.cos(num*angleStep)),
								defenseMap.coord.getYCenter(i)+(float)(delta*Math.sin(num*angleStep)),
								(float)(delta/2),hintPaint);
					}
					num++;
				}

				hintPaint.setStyle(Paint.Style.FILL);
				hintPaint.setColor(0x66000000);
				canvas.drawCircle(defenseMap.coord.getXCenter(show), defenseMap.coord.getYCenter(show),delta*2,hintPaint);

			}


			if (lost)
			{
				// The result banner darkens the band from getM()-2 to getM()+2 times getH() and
				// writes the text at the map's center.
				canvas.drawRect(0, (defenseMap.getM()-2)* defenseMap.coord.getH(), defenseMap.coord.getXTotalSize(), (defenseMap.getM()+2) * defenseMap.coord.getH(), darkPaint);
				canvas.drawText(getContext().getString(R.string.game_over),defenseMap.coord.getXTotalSize()/2, defenseMap.coord.getYTotalSize()/2,inkPaint);
			}
			else if (won)
			{
				canvas.drawRect(0, (defenseMap.getM()-2) * defenseMap.coord.getH(), defenseMap.coord.getXTotalSize(), (defenseMap.getM()+2) * defenseMap.coord.getH(), darkPaint);
				canvas.drawText(getContext().getString(R.string.victory),defenseMap.coord.getXTotalSize()/2, defenseMap.coord.getYTotalSize()/2,inkPaint);
			}


		}


	}

	// Manage one frame
	public void update()
	{
		// Once won or lost nothing runs and no further frame is scheduled, so the loop stops.
		if (!(lost || won))
		{
			// Sleep for next frame
			if (!pause)
				mRedrawHandler.sleep(30);

			// Updating
			wave.addMonster(monster);

			// Finished monsters are collected and removed after the loop, since removing from the
			// Vector while iterating it would throw ConcurrentModificationException.
			toRemove.clear();

			for (Monster m : monster)
			{
				m.act();
				if (m.hasWon())
				{
					addLife(-1);
					toRemove.add(m);
					// The !lost test keeps the sound and lose from running again when several
					// monsters reach the end in one frame.
					if (life <= 0 && !lost)
					{
						Sound.play(R.raw.oho);
						lose();
					}
				}
				else if (m.hp <= 0)
					toRemove.add(m);
			}

			// Clean up dead monsters
			monster.removeAll(toRemove);

			// Fire on monsters
			tower.damage(monster);
			tower.fireList(monster);

			// Act on network
			network.addEffect(monster);
			network.act();

			if (mission.scenario != null && mission.scenario.win(this))
			{
				won();
			}
			if(mission.scenario != null && mission.scenario.lose(this))
			{
				lose();
			}

			invalidate();
		}
	}

	public void won()
	{
		won = true;
		setPause(true);
	}

	public void lose()
	{
		lost = true;
		setPause(true);

		// A score is recorded only in free play, without a scenario.
		if (mission.scenario == null)
		{
			ScoreList.get(getContext()).add(new Score(Player.current.name,this));
		}
	}

	/**
	 * EXACTLY returns the given size, AT_MOST the smaller of size and target, UNSPECIFIED the
	 * target; AT_MOST 500 with target 600 gives 500.
	 */
	private int computeSize(int spec, final int target)
	{
		int mode=View.MeasureSpec.getMode(spec);
		int r = target;
		if (mode!=View.MeasureSpec.UNSPECIFIED)
		{
			int size = View.MeasureSpec.getSize(spec);
			if (mode==View.MeasureSpec.EXACTLY)
				r=size;
			else
				r=Math.min(size,target);
		}

		return r;
	}

	// Ask for full space, then receive what's left
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int answerWidth = computeSize(widthMeasureSpec, TARGET_WIDTH);
		int answerHeight = computeSize(heightMeasureSpec, TARGET_HEIGHT);

		setMeasuredDimension(answerWidth, answerHeight);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!pause&&!won && ! lost)
		{
			// Get current tile
			float[] point = { event.getX(), event.getY() };
			// reverse undoes the board's scale and offset so the touch lands in map coordinates.
			reverse.mapPoints(point);
			select = defenseMap.coord.getIndexXY((int)point[0], (int)point[1]);
			// If first touch in that case, show possible neighbors
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				if (select >= 0)
				{
					from = select;
					effects.clear();
					toBuild.clear();

					// Touching a tower tile not already shown computes each motif's hints;
					// touching it again, or any other tile, hides them.
					if (show != select && defenseMap.hasTower(select))
					{
						// Compute hint position.
						for (Motif m : tower.motif.list)
						{
							Set<Integer> l = new HashSet<>();
							m.addHint(defenseMap, effects, select, l);
							toBuild.put(m, l);
						}


						show = select;
					}
					else // Show possible node extension or cleanup.
					{
						show = -1;
						if (defenseMap.isNode(select))
						{
							from = select;
							possibleNode = network.canLinkTo(from);
						}
					}
				}
				else
					show = -1;
			}

			// If released finish action 
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
			{
				if (select >= 0)
				{
					// A tap released on its start tile buys a tower for 10 when the tile is
					// buildable and free; addMoney comes last in the chain so money is only taken
					// once the other checks pass.
					if (select == from && defenseMap.canBuild(select) && network.isNodeFree(select) && addMoney(-10))
					{
						// Build tower with cost.
						Sound.play(R.raw.tadaa);
						tower.addTower(select);
						updateRune();
						show = -1;
					}
					else if (defenseMap.canBuild(select) && from > -1)
					{
						// A drag ending on another buildable tile copies the start node's tile
						// value there, but only if from is a node, the path is valid and buyNode
						// pays 2 motifs and 20 money, checked in that order.
						int on = defenseMap.getCase(from);
						if (defenseMap.isNode(from) && defenseMap.canBuild(select) && network.isValidPath(from, select) && buyNode(2, defenseMap.nodeType(from), true))
						{
							defenseMap.setCase(select, on);
							network.addNode(from);
							network.addNode(select);
							updateRune();
						}
					}
				}

				// Cleanup event
				from = -1;
				possibleNode = null;
			}

			invalidate();
		}
		// Events are consumed even while paused or finished.
		return true;
	}

	/**
	 * Resuming calls update directly because a paused update schedules no further frame.
	 */
	public void setPause(boolean checked)
	{
		if (pause != checked)
		{
			pause = checked;
			if (!pause)
				update();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		setZoom(w, h);
	}

	/**
	 * Fits the map plus 50 units below it, room for the delay bar, into the view, centered and
	 * keeping aspect ratio; without a map the matrices are the identity.
	 */
	private void setZoom(int w, int h)
	{
		if (defenseMap==null)
		{
			transform.setTranslate(0, 0);
			transform.invert(reverse);
		}
		else if (w > 0 && h > 0)
		{
			transform.setRectToRect(new RectF(0, 0, defenseMap.coord.getXTotalSize(), defenseMap.coord.getYTotalSize() + 50), new RectF(0, 0, w, h),
					Matrix.ScaleToFit.CENTER);

			transform.invert(reverse);
		}

	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Bundle instanceState = new Bundle();
		instanceState.putParcelable("instanceState", super.onSaveInstanceState());

		instanceState.putBundle("mission", mission.getBundle());

		// Save towers and spent motif
		instanceState.putIntegerArrayList("towerList", new ArrayList<>(tower.list.keySet()));
		instanceState.putParcelable("spent", tower.motif.saveSpent());

		// Save monster: three parallel arrays indexed the same way
		int size = monster.size();
		int[] levels = new int[size];
		int[] hps = new int[size];
		float[] pos = new float[size];

		int i = 0;
		for (Monster m : monster)
		{
			levels[i] = m.level;
			hps[i] = m.hp;
			pos[i] = m.position;
			i++;
		}

		instanceState.putIntArray("MonsterLevel", levels);
		instanceState.putIntArray("MonsterHP", hps);
		instanceState.putFloatArray("MonsterPosition", pos);

		// Save wave
		instanceState.putInt("WaveLevel", wave.level);
		instanceState.putFloat("WaveSmin", wave.smin);
		instanceState.putFloat("WaveMin", wave.min);
		instanceState.putInt("WaveSleft", wave.sleft);
		instanceState.putInt("WaveLeft", wave.left);
		instanceState.putInt("WaveDelay", wave.delay);

		// Miscellious
		instanceState.putInt("life", life);
		instanceState.putInt("money", money);
		instanceState.putInt("kill", kill);

		// Save damage effect
		ArrayList<Parcelable> damages=new ArrayList<>();
		// Only effects whose getBundle returns non-null are saved.
		for (Damage d : tower.fire)
		{
			Bundle b=d.getBundle();
			if (b!=null)
				damages.add(b);
		}
		instanceState.putParcelableArrayList("damage", damages);


		instanceState.putBundle("nodeNetwork", network.save());
		return instanceState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof Bundle)
		{
			Bundle instanceState = (Bundle) state;
			super.onRestoreInstanceState(instanceState.getParcelable("instanceState"));
			// setMission rebuilds a fresh game first, then saved towers, monsters, wave, counters
			// and effects are laid over it.
			setMission(new Mission(instanceState.getBundle("mission"),this.getContext()));


			tower.motif.loadSpent((Bundle)instanceState.getParcelable("spent"));
			ArrayList<Integer> towerList = instanceState.getIntegerArrayList("towerList");
			for (int p : towerList)
				tower.addTower(p);

			int[] levels = instanceState.getIntArray("MonsterLevel");
			int[] hps = instanceState.getIntArray("MonsterHP");
			float[] pos = instanceState.getFloatArray("MonsterPosition");

			// Saved damage effects name their target by position, so monsters are indexed by it;
			// two monsters at one position keep only the last, and effects matching no position
			// are dropped.
			Map<Float,Monster> positionMonster=new HashMap<>();
			for (int i = 0; i < levels.length; i++)
			{
				Monster m = new Monster(this, path, levels[i], hps[i], pos[i]);
				monster.add(m);
				positionMonster.put(pos[i], m);
			}

			wave.clear();
			wave.level = instanceState.getInt("WaveLevel");
			wave.smin = instanceState.getFloat("WaveSmin");
			wave.min = instanceState.getFloat("WaveMin");
			wave.sleft = instanceState.getInt("WaveSleft");
			wave.left = instanceState.getInt("WaveLeft");
			wave.delay = instanceState.getInt("WaveDelay");

			life = instanceState.getInt("life");
			// A game saved with no life left restores as lost.
			lost = life <= 0;
			money = instanceState.getInt("money");
			kill = instanceState.getInt("kill");

			ArrayList<Bundle> damages=instanceState.getParcelableArrayList("damage");

			for (Bundle b:damages)
			{
				String className=b.getString("class");
				float dx =b.getFloat("x");
				float dy =b.getFloat("y");
				int num=b.getInt("tower");
				Tower t=tower.list.get(num);
				Monster m=positionMonster.get(b.getFloat("monster"));
				if (m!=null)
				{
					if (className.equals(Bullet.NAME))
					{
						boolean hit=b.getBoolean("hit");
						tower.fire.add(new Bullet(t,m,dx,dy,hit));
					}

					else if (className.equals(Ray.NAME))
					{
						tower.fire.add(new Ray(t,m,b.getInt("persist")));

					}
				}
			}


			// Replaces the empty network made by setMission with the saved one.
			network = new NodeNetwork(defenseMap, instanceState.getBundle("nodeNetwork"));
			updateView();
			updateRune();
			invalidate();

			setPause(false);
			return;
		}

		super.onRestoreInstanceState(state);
	}

	/**
	 * Replaces all game state. The scenario is applied after life, money and damageBonus are set
	 * and before the network is created. pause is forced true so the following setPause(false)
	 * calls update and starts the frame loop.
	 */
	public void setMission(Mission m)
	{
		mission = m;
		defenseMap=mission.getHexagon(this.getContext());
		path=mission.getPath(this.getContext());
				
		TARGET_HEIGHT = defenseMap.coord.getYTotalSize();
		TARGET_WIDTH = defenseMap.coord.getXTotalSize();
		setZoom(getWidth(), getHeight());

	

		monster = new Vector<>();
		toRemove = new HashSet<>();
		wave = new Wave(this);

		tower = new TowerList(defenseMap);

		life = 10;

		money =  mission.initialMoney;
		damageBonus=mission.damageBonus;

		if (mission.scenario!=null)
			mission.scenario.apply(this);

		network = new NodeNetwork(defenseMap);

		pause = true;
		lost = false;
		won = false;
		kill = 0;
		updateMoney();
		updateLife();
		updateRune();
		setPause(false);
	}

	/**
	 * With nothing left to send and no monster on the board, the next level is reported: level 3
	 * with left 0 and no monsters gives 4.
	 */
	public int getLevel()
	{
		int lev = wave.level;
		if (wave.left == 0 && monster.isEmpty())
			lev += 1;

		return lev;
	}
}
