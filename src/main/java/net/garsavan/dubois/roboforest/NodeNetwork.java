/*
 * Manages a network of typed nodes placed on the defense map, the links between them, and the
 * per-cell effects those links create. When a node is added, it scans outward in six directions
 * and links to the nearest node of the same type within three steps. Each cell strictly between
 * the two linked nodes gets that type's bit in the effect map. Each frame, monsters standing on
 * marked cells get the matching timed NodeEffect, and act() ticks the effects down. Nodes are
 * saved in insertion order so that a restore replays them and rebuilds the same links.
 */
package net.garsavan.dubois.roboforest;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.garsavan.dubois.roboforest.map.DefenseMap;

/**
 * Manage a network of technologie (node).
 */
public class NodeNetwork {
	/**
	 * Indexed by link type id (0 to 4); Link.paint replaces the alpha given here with 0x33.
	 */
	static int[] colors = { 0x50444444, 0x500077ff, 0x50ff0000, 0x50ff7700,
			0x50ff3377 };
	public static int[] type = { R.string.stone,
			R.string.lake, R.string.volcano,
			R.string.thunder, R.string.crystal };
	/**
	 * Maps each node-type key to an id from 0 to 4, in insertion order. That id is the bit
	 * position in effect masks and the index into nodeEffect and colors.
	 */
	public static HashMap<String, Integer> typeToId = new HashMap<String, Integer>();
	static {
		int id = 0;
		typeToId.put("target", id++);
		typeToId.put("ray", id++);
		typeToId.put("rate", id++);
		typeToId.put("range", id++);
		typeToId.put("power", id++);
	}

	/**
	 * Shared by every Link. Each Link constructor resets both widths from coord.getC(), and
	 * paint() re-randomises the white width every frame.
	 */
	static Paint paint = new Paint();
	static {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(24);
		paint.setStrokeCap(Cap.ROUND);
	}
	static Paint white = new Paint();
	static {
		white.setStyle(Style.STROKE);
		white.setStrokeWidth(12);
		white.setColor(0x33FFFFFF);
		white.setStrokeCap(Cap.ROUND);
	}

	DefenseMap defenseMap;
	public Map<Integer, Node> node;
	Set<Link> link;
	/**
	 * Position to bitmask of node types whose links cross that cell. A cell with no key has no
	 * effect.
	 */
	public Map<Integer, Integer> effect;
	/**
	 * Nodes in the order they were added; save() relies on this order so that restoring reproduces
	 * the same links.
	 */
	List<Node> history;
	NodeEffect[] nodeEffect;

	/**
	 * A drawn connection between two same-type node positions; its colour type is read from the
	 * defense map at the target position.
	 */
	public class Link {
		int from, to, type;

		public Link(int from, int to) {
			paint.setStrokeWidth(defenseMap.coord.getC() * 2);
			white.setStrokeWidth(defenseMap.coord.getC());
			this.from = from;
			this.to = to;
			type = typeToId.get(defenseMap.nodeType(to));
		}

		public void paint(Canvas canvas) {
			// The coloured wide stroke is drawn after the thinner white one, so the white shows as
			// a core inside it.
			paint.setColor(colors[type]);
			paint.setAlpha(0x33);
			canvas.drawLine(defenseMap.coord.getXCenter(from),
					defenseMap.coord.getYCenter(from),
					defenseMap.coord.getXCenter(to),
					defenseMap.coord.getYCenter(to), white);
			canvas.drawLine(defenseMap.coord.getXCenter(from),
					defenseMap.coord.getYCenter(from),
					defenseMap.coord.getXCenter(to),
					defenseMap.coord.getYCenter(to), paint);
		}
	}

	public class Node {
		int position, type;

		/**
		 * Used when restoring: it registers the node with the defense map. The single-argument
		 * constructor instead reads the type already stored there.
		 */
		public Node(int position, int type) {
			this.position = position;
			this.type = type;
			defenseMap.addNode(position, type);
		}

		public Node(int to) {
			position = to;
			type = typeToId.get(defenseMap.nodeType(to));
		}

		/**
		 * For each of six directions, walks up to three cells. The walk stops at the map edge (-1)
		 * or at the first node met, and links only if that node has the same type, so a node never
		 * links past another node.
		 */
		public void addLinks() {
			for (int i = 0; i < 6; i++) {
				int p = position;
				boolean cont = false;
				for (int j = 0; j < 3 && !cont; j++) {
					p = defenseMap.coord.next(p, i);
					if (p == -1)
						cont = true;
					else if (node.containsKey(p)) {
						Node old = node.get(p);
						if (old.type == type)
							addLink(old, this, i);
						cont = true;
					} else if (!isNodeFree(p))
						cont = true;

				}
			}
		}
	}

	public abstract class NodeEffect {
		Map<Monster, Integer> target = new HashMap<Monster, Integer>();
		int delai = 15;

		NodeEffect() {
		}

		/**
		 * Counts down each target and applies doEffect while time remains; at zero it calls
		 * removeEffect and drops the entry. With delai 2, for example, a single application gives
		 * one doEffect tick, then removal on the next tick.
		 */
		void tick() {
			for (Iterator<Entry<Monster, Integer>> it = target.entrySet()
					.iterator(); it.hasNext();) {
				Entry<Monster, Integer> entry = it.next();
				int remains = entry.getValue() - 1;
				if (remains > 0) {
					entry.setValue(remains);
					doEffect(entry.getKey());
				} else {
					removeEffect(entry.getKey());
					it.remove();
				}
			}
		}

		/**
		 * Re-adding a monster resets its countdown to delai; isNew tells createEffect whether this
		 * is the monster's first application.
		 */
		void addEffect(Monster monster) {
			boolean first = !target.containsKey(monster);
			target.put(monster, delai);
			createEffect(monster, first);
		}

		protected abstract void doEffect(Monster monster);

		protected abstract void createEffect(Monster monster, boolean isNew);

		protected abstract void removeEffect(Monster monster);
	}

	public class MagicEffect extends NodeEffect {
		public MagicEffect() {
			super();
		}

		@Override
		protected void doEffect(Monster monster) {
			monster.hit(20, 1f);
			// Armor is only lowered when it is at least 2, so this step never takes it below zero.
			if (monster.armor >= 2)
				monster.armor -= 2;
			monster.effect |= 0x10;
		}

		@Override
		protected void createEffect(Monster monster, boolean isNew) {
		}

		@Override
		protected void removeEffect(Monster monster) {
		}
	}

	public class StoneEffect extends NodeEffect {
		StoneEffect() {
			super();
			delai = 2;
		}

		@Override
		protected void doEffect(Monster monster) {
			monster.effect |= 1;
		}

		@Override
		protected void createEffect(Monster monster, boolean isNew) {
			// createEffect runs on every application, including refreshes, so armor shrinks by a
			// fifth each time the monster is hit again.
			monster.armor = monster.armor * 4 / 5;
			monster.hit(150, 0.2f);
		}

		@Override
		protected void removeEffect(Monster monster) {
		}
	}

	public class FireEffect extends NodeEffect {
		FireEffect() {
			super();
			// Doubles the base 15 to 30 ticks.
			delai *= 2;
		}

		@Override
		protected void doEffect(Monster monster) {
			monster.hit(20, 1f);
			monster.effect |= 4;
		}

		@Override
		protected void createEffect(Monster monster, boolean isNew) {
		}

		@Override
		protected void removeEffect(Monster monster) {
		}
	}

	public class LightningEffect extends NodeEffect {
		LightningEffect() {
			super();
			delai = 2;
		}

		@Override
		protected void doEffect(Monster monster) {
			monster.hit(30, 0.1f);
			monster.effect |= 8;
		}

		@Override
		protected void createEffect(Monster monster, boolean isNew) {
			if (monster.armor > 5)
				monster.armor -= 5;
		}

		@Override
		protected void removeEffect(Monster monster) {
			monster.hit(60, 1f);
		}
	}

	public class FreezeEffect extends NodeEffect {

		public FreezeEffect() {
			super();
		}

		@Override
		protected void doEffect(Monster monster) {
			monster.hit(5, 1f);
			monster.effect |= 2;

		}

		@Override
		protected void createEffect(Monster monster, boolean isNew) {
			// Speed is halved only on the first application, so refreshes don't compound;
			// removeEffect doubles it back once when the effect expires.
			if (isNew)
				monster.speed /= 2;

		}

		@Override
		protected void removeEffect(Monster monster) {
			monster.speed *= 2;
		}
	}

	/**
	 * Marks each cell strictly between the two nodes, walking from the new node toward the old
	 * one. For example, with the old node three steps away, the two middle cells get bit 1<<type.
	 */
	private void addLink(Node old, Node node, int dir) {
		link.add(new Link(old.position, node.position));
		int p = node.position;
		p = defenseMap.coord.next(p, dir);
		for (; p != old.position; p = defenseMap.coord.next(p, dir))
			addEffect(p, old.type);
	}

	private void addEffect(int p, int type) {
		Integer i = effect.get(p);
		// Example: an existing mask 1 with type 2 becomes 1|4 = 5.
		i = (i == null ? 0 : i) | (1 << type);
		effect.put(p, i);
	}

	NodeNetwork(DefenseMap defenseMap) {
		this.defenseMap = defenseMap;

		node = new HashMap<Integer, Node>();
		link = new HashSet<Link>();
		effect = new HashMap<Integer, Integer>();
		history = new LinkedList<Node>();
		// Array order matches the typeToId ids, so effect bit e triggers nodeEffect[e].
		nodeEffect = new NodeEffect[] { new StoneEffect(), new FreezeEffect(),
				new FireEffect(), new LightningEffect(), new MagicEffect() };
	}

	NodeNetwork(DefenseMap defenseMap, Bundle bundle) {
		this(defenseMap);
		int[] nodePosition = bundle.getIntArray("nodePosition");
		int[] nodeType = bundle.getIntArray("nodeType");
		// Replays the nodes in saved order so that addLinks sees the same earlier nodes and
		// recreates the same links; nodeType must be at least as long as nodePosition.
		for (int i = 0; i < nodePosition.length; i++)
			addNode(new Node(nodePosition[i], nodeType[i]));
	}

	Bundle save() {
		Bundle result = new Bundle();
		int[] nodePosition = new int[history.size()];
		int[] nodeType = new int[history.size()];
		int i = 0;
		for (Node n : history) {
			nodePosition[i] = n.position;
			nodeType[i] = n.type;
			i++;
		}
		result.putIntArray("nodePosition", nodePosition);
		result.putIntArray("nodeType", nodeType);
		return result;
	}

	int countNode(int type) {
		int result = 0;
		for (Node n : node.values())
			if (n.type == type)
				result++;
		return result;
	}

	void act() {
		for (NodeEffect e : nodeEffect)
			e.tick();
	}

	void addEffect(Collection<Monster> m) {
		for (Monster monster : m) {
			// Monsters on cells with no mask are skipped; every set bit applies or refreshes the
			// matching effect.
			Integer i = effect.get(monster.getClosestCase());
			if (i == null)
				continue;
			for (int e = 0; e < nodeEffect.length; e++) {
				if ((i & (1 << e)) != 0)
					nodeEffect[e].addEffect(monster);
			}
		}
	}

	/**
	 * Collects cells up to three steps away in each direction, stopping at the edge or at a node.
	 * A cell qualifies only if it carries no effect and the defense map allows building there.
	 */
	Set<Integer> canLinkTo(int position) {
		Set<Integer> result = new HashSet<Integer>();
		for (int i = 0; i < 6; i++) {
			int p = position;
			boolean cont = false;
			for (int j = 0; j < 3 && !cont; j++) {
				p = defenseMap.coord.next(p, i);
				if (p == -1 || !isNodeFree(p))
					cont = true;
				else if (!effect.containsKey(p) && defenseMap.canBuild(p))
					result.add(p);

			}
		}
		return result;
	}

	boolean isValidPath(int from, int to) {
		// The target must carry no effect and lie on a straight line within three steps. It is
		// compared before the blocking test, so only nodes in between block the path.
		if (effect.containsKey(to))
			return false;
		for (int i = 0; i < 6; i++) {
			int p = from;
			boolean cont = false;
			for (int j = 0; j < 3 && !cont; j++) {
				p = defenseMap.coord.next(p, i);
				if (p == to)
					return true;
				if (p == -1 || !isNodeFree(p))
					cont = true;
			}
		}
		return false;
	}

	boolean isNodeFree(int position) {
		return !node.containsKey(position);
	}

	boolean isFree(int position) {
		// Stricter than isNodeFree: cells crossed by a link also count as occupied.
		return !node.containsKey(position) && !effect.containsKey(position);
	}

	void addNode(int position) {
		// A position that already holds a node is ignored.
		if (!node.containsKey(position))
			addNode(new Node(position));
	}

	private void addNode(Node n) {
		node.put(n.position, n);
		n.addLinks();
		history.add(n);
	}

	void paint(Canvas canvas) {
		// Randomises the white core between 0.8 and 1.2 times coord.getC() each frame, so links
		// flicker.
		white.setStrokeWidth((float) (defenseMap.coord.getC() * (0.8f + 0.4f * Math
				.random())));
		for (Link l : link)
			l.paint(canvas);
	}

	public int countNode(String key) {
		// The key must be one of the five in typeToId; an unknown key gives null, and unboxing it
		// throws NullPointerException.
		return countNode(typeToId.get(key));
	}
}
