/*
 * Shows the player list and a name field inside MissionActivity. Typing a name and confirming
 * selects or creates that player and passes it to the activity. The list adapter reads Player's
 * static data for each row: name, best score, next mission and campaign progress. While the
 * fragment is resumed, it listens for preference changes and refreshes the list and the field when
 * the current player changes.
 */
package net.garsavan.dubois.roboforest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.text.NumberFormat;

import net.garsavan.dubois.roboforest.mission.Campaign;
import net.garsavan.dubois.roboforest.player.Player;
import net.garsavan.dubois.roboforest.score.ScoreList;

public class PlayerFragment extends Fragment implements OnEditorActionListener,
		OnSharedPreferenceChangeListener {

	private EditText editPlayer;
	private BaseAdapter arrayAdapter;

	@Override
	public void onAttach(Activity activity) {
		// Hands this fragment to the hosting activity, which must be a MissionActivity or the cast
		// fails.
		super.onAttach(activity);
		((MissionActivity) activity).setPlayerFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Preferences are loaded before the view reads Player.current and the player list.
		Player.loadPref(getActivity().getApplicationContext());
		final View view = inflater.inflate(R.layout.player_fragment, container,
				false);
		editPlayer = ((EditText) view.findViewById(R.id.playerEdit));
		editPlayer.setOnEditorActionListener(this);
		// The field is prefilled only when a current player with a non-empty name exists.
		if (Player.current != null && Player.current.name.length() > 0) {
			editPlayer.setText(Player.current.name);
			Utils.closeIME(getActivity(), editPlayer);
		}

		ListView list = (ListView) view.findViewById(R.id.player_listview);
		arrayAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// The row count comes from Player.map, while rows are fetched by index from
				// getPlayerList(), so both must hold the same players.
				return Player.map.size();
			}

			@Override
			public Object getItem(int position) {
				return Player.getPlayerList()[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled row views are reused; a new one is inflated only when none is offered.
				if (convertView == null)
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.player_description, parent, false);
				Player player = Player
						.getPlayer(Player.getPlayerList()[position]);
				TextView textView = (TextView) convertView
						.findViewById(R.id.name);
				textView.setText(player.name);
				// The current player is shown in red, all others in white.
				textView.setTextColor(player == Player.current ? Color.RED
						: Color.WHITE);

				// Formats the best score with the default locale's grouping.
				NumberFormat nf = NumberFormat.getInstance();
				textView = (TextView) convertView.findViewById(R.id.score);
				textView.setText(nf.format(ScoreList.get(getActivity())
						.getBestScore(player.name)));

				int next = player.nextMission();
				textView = (TextView) convertView
						.findViewById(R.id.next_mission_textview);
				textView.setText(next + " - "
						+ Campaign.getScenario(next).name);

				ProgressBar pb = (ProgressBar) convertView
						.findViewById(R.id.mission_progress);
				// The bar's maximum is the number of campaign scenarios, and its progress is the
				// missions this player has completed.
				pb.setMax(Campaign.map.size());
				pb.setProgress(player.getSuccessCount());
				return convertView;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}
		};
		list.setAdapter(arrayAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setDrawSelectorOnTop(true);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				// A tap only selects the player; the activity is told through the
				// preference-change callback, not here.
				Player.selectPlayer(Player.getPlayerList()[pos]);
			}
		});

		return view;
	}

	/**
	 * Any editor action on the field closes the keyboard and submits the current text. Returning
	 * true marks the action as handled.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		Utils.closeIME(getActivity(), editPlayer);
		addPlayer(editPlayer.getEditableText().toString());
		return true;
	}

	public void closeIME() {
		Utils.closeIME(getActivity(), editPlayer);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is active only while resumed, matching onResume.
		Player.unregisterChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Player.registerChangeListener(this);
		// Refreshes rows in case players changed while the fragment was paused.
		arrayAdapter.notifyDataSetChanged();
	}

	private void addPlayer(String playerName) {
		Player.selectPlayer(playerName);
		((MissionActivity) getActivity()).setPlayer(playerName);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		arrayAdapter.notifyDataSetChanged();
		// Mirrors the new current player into the field and the activity.
		editPlayer.setText(Player.current.name);
		addPlayer(Player.current.name);
	}

}
