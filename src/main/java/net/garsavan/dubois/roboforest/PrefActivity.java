/*
 * Lets the user set music and effect volumes with two sliders that start from the current Sound
 * levels. Moving the music slider applies the new volume and resumes playback. Moving the effect
 * slider applies it and plays a random effect as a preview. Sound is loaded on start, paused on
 * pause and resumed when the activity resumes, regains focus or the screen state is non-zero.
 */
package net.garsavan.dubois.roboforest;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class PrefActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pref);
		SeekBar music = (SeekBar) findViewById(R.id.valueMusic);
		SeekBar effect = (SeekBar) findViewById(R.id.valueEffect);
		music.setProgress(Sound.musicVolume);
		effect.setProgress(Sound.effectVolume);
		music.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Resumes after each change so the new music volume is heard at once.
				Sound.setMusicVolume(PrefActivity.this, progress);
				Sound.resume();
			}
		});
		effect.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Sound.setEffectVolume(PrefActivity.this, progress);
				// Picks an index from 0 to ids.length - 1 at random and plays it as a sample of
				// the new effect volume.
				Sound.play(Sound.ids[(int) (Sound.ids.length * Math.random())]);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// The preferences entry is disabled because this screen is already open.
		menu.findItem(R.id.prefmenu).setEnabled(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared menu handling runs first; unhandled items fall back to the default.
		if (Utils.doMenu(this, item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Sound.load(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sound.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Sound.pauseAll();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			Sound.resume();
	};

	public void onScreenStateChanged(int screenState) {
		// A non-zero state resumes sound; zero leaves it paused.
		if (screenState != 0)
			Sound.resume();
	};

}
