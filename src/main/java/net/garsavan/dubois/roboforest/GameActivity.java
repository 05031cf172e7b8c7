/*
 * Hosts the game view for one mission, taken from the launching intent's extras or else from the
 * preferred mission. The wave button starts the next wave. Once the game is won or lost, it
 * instead opens the score screen, or returns a success or failure result to the caller when the
 * mission has a scenario. Game and sound run only while the activity is resumed, visible and
 * focused. The lifecycle callbacks feed event, which tracks these three conditions in a bit mask.
 */
package net.garsavan.dubois.roboforest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garsavan.dubois.roboforest.graphics.IconMeter;
import net.garsavan.dubois.roboforest.graphics.RuneList;
import net.garsavan.dubois.roboforest.mission.Mission;
import net.garsavan.dubois.roboforest.score.ScoreActivity;

public class GameActivity extends Activity {
    private GameView gameView;
    private Mission mission;
	/**
	 * Bit mask of the conditions currently met; play resumes only when it equals ALL.
	 */
	private int state;
	private static final int
	   RESUME=1,
	   VISIBLE=2,
	   FOCUS=4,
	   ALL=RESUME|VISIBLE|FOCUS;
	@Override
	public void onBackPressed() {
		// After a loss the activity closes without asking; otherwise a dialog confirms quitting.
		if (gameView.lost) 
			finish();
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.quit_game_title);
			builder.setMessage(R.string.quit_game);
			builder.setPositiveButton(R.string.quit_yes,
					   new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				finish();
				return;
			}});
			builder.setNegativeButton(R.string.quit_no,
					   new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				return;
			}});
			builder.show();
		}
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    return Utils.doMenu(GameActivity.this,item) || super.onOptionsItemSelected(item);
	}	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts as visible and focused but not resumed, so onResume completes the set and
        // unpauses.
        state=VISIBLE|FOCUS;
        gameView=(GameView)findViewById(R.id.hexView1);
        Bundle bundle=getIntent().getExtras();
        if (bundle!=null) {
        	mission=new Mission(bundle.getBundle("mission"),GameActivity.this);
        }
        else
        	mission=Mission.getPreferedMission(this);
        gameView.setMission(mission);
        gameView.setIconList(
        		   (IconMeter)findViewById(R.id.lifeMeter)
        		  ,(IconMeter)findViewById(R.id.moneyMeter)
        		  ,(IconMeter)findViewById(R.id.towerMeter)
        		  ,(RuneList)findViewById(R.id.runeList)
        );
        Button button=(Button)findViewById(R.id.wave);
        button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
              	if (gameView.won||gameView.lost) {
              		if (mission.scenario==null) {
              			Intent intent=new Intent(GameActivity.this,ScoreActivity.class);
              			// REORDER_TO_FRONT brings an existing score screen forward instead of
              			// stacking a new one.
              			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    				startActivity(intent);
				    	finish();
              		}
              		else {
	    				Intent returnIntent=new Intent();
	    				returnIntent.putExtra("result",gameView.won?"success":"failure");
	    				GameActivity.this.setResult(RESULT_OK,returnIntent);
	    			    finish();
              		}
				}
				else {
              		gameView.startWave();
					gameView.setPause(false);
				}
           }
        });

        button=(Button)findViewById(R.id.restart);
        button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
              	// Clears the mission, then hands the same mission back to the view so play starts
              	// again from it.
              	mission.clear(getBaseContext());
              	gameView.setMission(mission);
          }
       });        
     	gameView.setTextView((TextView)findViewById(R.id.level));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        menu.findItem(R.id.playmenu).setEnabled(false);
        return true;
    }
    @Override
	protected void onStart() {
		super.onStart();
		// Sound is loaded on every start, before onResume can call Sound.resume.
		Sound.load(this);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		event(RESUME,true);
	}
	@Override
	protected void onPause() {
		super.onPause();
		event(RESUME,false);
	}
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		event(FOCUS,hasFocus);
	}
	/**
	 * A screen state of 0 counts as hidden; any other value counts as visible.
	 */
	public void onScreenStateChanged(int screenState) {
		event(VISIBLE,screenState!=0);
	}
	
    public void event(int event,boolean active) {
    	if (active) {
    		// A repeated gain changes nothing. Unpausing happens only when this bit completes the
    		// set; for example, VISIBLE|FOCUS plus RESUME gives ALL, which is 7.
    		if ((state&event)==0) {
    			state|=event;
    			if (state==ALL) {
    				Sound.resume();
					gameView.setPause(false);
				}
           	}
    	}
    	else {
    		// Losing any one condition pauses sound and game. XOR clears the bit here because it
    		// is known to be set, and a repeated loss is ignored.
    		if ((state&event)!=0) {
    			state^=event;
       			Sound.pauseAll();
    			gameView.setPause(true);
    		}
    	}
	}
}
