/*
 * Hosts the mission screen as three tabs (player, campaign and random map), each showing a
 * fragment declared in the activity layout. Fragments hand themselves to the activity through the
 * setters. The activity uses them to close the player fragment's keyboard on every tab switch and
 * to forward player changes to the mission fragment. Player preferences load before the layout is
 * built, and sound is loaded, resumed and paused along with the activity lifecycle.
 */
package net.garsavan.dubois.roboforest;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import net.garsavan.dubois.roboforest.player.Player;

public class MissionActivity extends FragmentActivity implements TabHost.OnTabChangeListener
{
    /**
     * Set by MissionFragment when it attaches and null until then, so setPlayer does nothing
     * before that point.
     */
    private MissionFragment missionFragment;

    public void setMissionFragment(MissionFragment f)
    {
        missionFragment = f;
    }

    private PlayerFragment playerFragment;

    public void setPlayerFragment(PlayerFragment f)
    {
        playerFragment = f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Player.loadPref(getApplicationContext());

        // No default background
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.activity_mission);

        // setup() must run before addTab because this TabHost comes from an inflated layout rather
        // than from a TabActivity.
        final TabHost mTabHost = (TabHost) findViewById(R.id.tabhost_mission);
        mTabHost.setup();

        mTabHost.addTab(mTabHost.newTabSpec("tab1")
                .setIndicator(createTab(getString(R.string.player)))
                .setContent(R.id.fragmentPlayer)
        );
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
                .setIndicator(createTab(getString(R.string.campaign)))
                .setContent(R.id.fragmentMission)
        );
        mTabHost.addTab(mTabHost.newTabSpec("tab3")
                .setIndicator(createTab(getString(R.string.randomMap)))
                .setContent(R.id.fragmentRandomMap)
        );

        // The listener is attached only after the first tab is selected, so building the tabs
        // never reaches onTabChanged.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(this);
    }

    private View createTab(String text)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.tab_light, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(text);
        return view;
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Utils.doMenu gets the first chance at the item; the default handling runs only when it
        // returns false.
        return Utils.doMenu(this, item) || super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Sound.load(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Sound.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Sound.pauseAll();
    }

    @Override
    public void onTabChanged(String tabId)
    {
        if( playerFragment != null ) playerFragment.closeIME();
    }

    public void setPlayer(String currentName)
    {
        if( missionFragment != null ) missionFragment.setPlayer(currentName);
    }

}
