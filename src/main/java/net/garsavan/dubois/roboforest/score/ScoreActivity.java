package net.garsavan.dubois.roboforest.score;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;

import net.garsavan.dubois.roboforest.GameActivity;
import net.garsavan.dubois.roboforest.R;
import net.garsavan.dubois.roboforest.Utils;
import net.garsavan.dubois.roboforest.graphics.IconList;
import net.garsavan.dubois.roboforest.graphics.SpriteSheet;
import net.garsavan.dubois.roboforest.mission.Mission;

/**
 * An activity representing a list of Items. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link net.garsavan.dubois.roboforest.score.ScoreDetailFragment} representing
 * item details. On tablets, the activity presents the list of items and item
 * details side-by-side using two vertical panes.
 */
public class ScoreActivity extends FragmentActivity 
	implements ScoreIdListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private BaseAdapter arrayAdapter;
	private ScoreList score;
	private int id;
	private boolean hasFragment = false;
	private ScoreDetailFragment fragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Removing the window background avoids overdraw, since the layout paints the whole
		// screen.
		getWindow().setBackgroundDrawable(null);
		super.onCreate(savedInstanceState);
		// Set up the view
		setContentView(R.layout.activity_score);
		score = ScoreList.get(this);
		// Is it dual view
		hasFragment = findViewById(R.id.fragmentScoreDetail) != null;
		// scoreId
		id = score.getLastPos();
		// Populate the list
		final NumberFormat nf=NumberFormat.getInstance();
		ListView list=(ListView)findViewById(R.id.listView1);
		arrayAdapter=new BaseAdapter() {
			@Override
			public int getCount() {
				return score.list.size();
			}
			@Override
			public int getItemViewType(int position) {
				return 0;
			}
			@Override
			public int getViewTypeCount() {
				return 1;
			}
			@Override
			public View getView(int pos, View v, ViewGroup parent) {
				@SuppressWarnings("unchecked")
				HashMap<Integer,Integer> count=(HashMap<Integer, Integer>) ((v!=null)?v.getTag():null);
				if(v==null) {
					v=getLayoutInflater().inflate(R.layout.score, parent, false);
					count=new HashMap<Integer,Integer>();
					for(int i=0;i<5;i++) {
						count.put(i, 0);
					}
					((IconList)v.findViewById(R.id.iconListRes)).config(
							new IconList.SpriteFactory<>(
									SpriteSheet.get
									(ScoreActivity.this, 
											R.drawable.elements
									)), 5, count);
					v.setTag(count);
				}	
				Score s=score.get(pos);
				TextView tv=(TextView)v.findViewById(R.id.name);
				tv.setText(s.name);
				// The selected or latest score is drawn in red.
				tv.setTextColor((id==pos)?Color.RED:Color.WHITE);
				((TextView)v.findViewById(R.id.score)).setText(nf.format(s.score));
				((TextView)v.findViewById(R.id.level)).setText("lvl "+s.level);
				((TextView)v.findViewById(R.id.mapSize)).setText(s.getMapDescription(ScoreActivity.this));
				((TextView)v.findViewById(R.id.pos)).setText("#"+(pos+1));
				((ImageView)v.findViewById(R.id.imageMap)).setImageBitmap(s.getBitmap(ScoreActivity.this));
				if(s.res != null) {
					// The first five res flags are read. The code assumes the mission string
					// carried at least five.
					for(int i=0;i<5;i++) {
						count.put(i, "0".equals(s.res[i])?0:1);
					}
				} else {
					for(int i=0;i<5;i++) {
						count.put(i, 0);
					}
				}
				return v;
			}

			@Override
			public Object getItem(int pos) {
				return score.get(pos);
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}
		};
		list.setAdapter(arrayAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setDrawSelectorOnTop(true);

		// Set initial selection according to the last score
		if(id!=-1) {
			list.setSelection(id);
		} else {
			list.setSelection(0);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, 
					final View view, final int position, final long id) {
				ScoreActivity.this.id = position;
				// Redrawing the list moves the red highlight to the clicked row.
				arrayAdapter.notifyDataSetChanged();
				updateDetail();
			}
		});

		registerForContextMenu(list);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) 
				item.getMenuInfo();
		switch(item.getItemId()) {
		case R.id.launchSame: {
			Mission mis = score.get(info.position).getMission(this);
			Intent intent = new Intent(this,GameActivity.class);
			if(mis!=null)
				intent.putExtra("mission", mis.getBundle());
			startActivity(intent);
			return true;
		}
		case R.id.launchSameE: {
			Mission mis = score.get(info.position).getMission(this);
			Intent intent = new Intent(this,GameActivity.class);
			if(mis!=null) {
				// The three difficulty variants replay the same map at easy, normal or hard.
				mis.setDifficulty(Mission.EASY);
				intent.putExtra("mission", mis.getBundle());
			}
			startActivity(intent);
			return true;
		}
		case R.id.launchSameN: {
			Mission mis = score.get(info.position).getMission(this);
			Intent intent = new Intent(this,GameActivity.class);
			if(mis!=null){
				mis.setDifficulty(Mission.NORMAL);
				intent.putExtra("mission", mis.getBundle());
			}
			startActivity(intent);
			return true;
		}
		case R.id.launchSameH: {
			Mission mis = score.get(info.position).getMission(this);
			Intent intent = new Intent(this,GameActivity.class);
			if(mis!=null){
				mis.setDifficulty(Mission.HARD);
				intent.putExtra("mission", mis.getBundle());
			}
			startActivity(intent);
			return true;
		}
		case R.id.launchType: {
			// This launches a new map built from the same spec rather than the recorded map.
			Mission mis = new Mission(score.get(info.position).spec);
			Intent intent = new Intent(this,GameActivity.class);
			if(mis!=null)
				intent.putExtra("mission", mis.getBundle());
			startActivity(intent);
			return true;
		}
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listens only while shown: a detail dialog can't be committed once the screen is stopped.
		score.register(this);
		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		score.unregister(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.score, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		menu.findItem(R.id.scoremenu).setEnabled(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return Utils.doMenu(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
		update();
	}

	private void update() {
		score.update();
		// The selection resets to the latest score on each refresh.
		id = score.getLastPos();
		arrayAdapter.notifyDataSetChanged();
		updateDetail();
	}

	public void updateDetail() {

		// In single-pane mode, any previous dialog is replaced with a new one, so only one detail
		// dialog stays tagged "dialog".
		if (!hasFragment && id!=-1) {
			final FragmentTransaction ft = 
					getSupportFragmentManager().beginTransaction();
			// Remove any detail dialog already shown
			final Fragment prev = 
					getSupportFragmentManager().findFragmentByTag("dialog");
			if(prev != null){
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the pertinent dialog fragment
			final DialogFragment newFragment = 
					ScoreDetailFragment.newInstance();
			fragment = (ScoreDetailFragment) newFragment;
			newFragment.show(ft, "dialog");
		}
		// The fragment may also have been registered through setIdListener when the embedded pane
		// attached.
		if(fragment != null) {
			fragment.id = id;
			fragment.updateDetail();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// A shown detail dialog is removed before state is saved, so it is not restored without
		// its id. Its back stack entry keeps it among the fragments that the state would hold, and
		// this support library can't restore such a fragment, so the state is saved only without
		// one.
		if (!hasFragment && fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		} else {
			super.onSaveInstanceState(outState);
		}
	}
	
	@Override
	public void setIdListener(ScoreDetailFragment scoreDetailFragment) {
		fragment = scoreDetailFragment;
	}

}
