/*
 * Shows campaign and mission pickers, a preview of the selected mission, and a start button that
 * launches GameActivity for a result. Picking a campaign refills the mission spinner and moves it
 * to the player's next mission in that campaign. Picking a mission stores it on the current player
 * and redraws the description, victory, specials and minimap. Spinner positions come from mission
 * ids of the form (campaign + 1) * 100 + (mission + 1). A successful game result marks the mission
 * done and advances both spinners.
 */
package net.garsavan.dubois.roboforest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import net.garsavan.dubois.roboforest.mission.Campaign;
import net.garsavan.dubois.roboforest.mission.Mission;
import net.garsavan.dubois.roboforest.player.Player;

public class MissionFragment extends Fragment
{
    /** Activity request code */
    protected static final int MISSION = 1;

    /** List of mission */
    private List<String> missionList;

    /** Campaign list spinner */
    private Spinner spinnerCampaign;

    /** Mission list spinner */
    private Spinner spinnerMission;

    /** View */
    private View view;

    @Override
    public void onAttach(Activity activity)
    {
        // The host must be a MissionActivity, since the cast below fails otherwise. Registering
        // here lets the activity forward setPlayer calls to this fragment.
        super.onAttach(activity);

        ((MissionActivity) activity).setMissionFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // load preferences
        Player.loadPref(getActivity().getApplicationContext());

        // Init campaign data
        Campaign.init(getActivity().getApplicationContext());

        // Inflate the layout for this fragment from xml
        view = inflater.inflate(R.layout.mission_fragment, container, false);

        spinnerCampaign = (Spinner) view.findViewById(R.id.campaignSpinner);
        spinnerMission = (Spinner) view.findViewById(R.id.missionSpinner);
        // The mission adapter wraps this same list, so selectCampaign refills it in place and then
        // notifies the adapter instead of building a new one.
        missionList = new LinkedList<String>();

        // adapter is one campaign
        ArrayAdapter<Campaign> adapter = new ArrayAdapter<Campaign>(getActivity(), android.R.layout.simple_spinner_item, Campaign.campaign);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCampaign.setAdapter(adapter);
        spinnerCampaign.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id)
            {
                selectCampaign(position);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // adapter is current campaign
        ArrayAdapter<String> missionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, missionList);
        missionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMission.setAdapter(missionAdapter);
        spinnerMission.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id)
            {
                selectMission(position);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // start button
        Button button = (Button) view.findViewById(R.id.start);
        button.setOnClickListener(new android.view.View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), GameActivity.class);
                // If the lookup by Player.current.next returns null, GameActivity still starts,
                // but without a "mission" extra.
                Mission mission = Campaign.getMission(Player.current.next);
                if( mission != null )
                {
                    intent.putExtra("mission", mission.getBundle());
                }
                startActivityForResult(intent, MISSION);
            }
        });

        // We're done, return the view
        return view;
    }

    /**
     * Select a new mission
     * 
     * @param id
     *            mission index in the current campaigne
     */
    void selectMission(int id)
    {

        // The index is stored on the player before the mission is looked up through
        // Player.current.next.
        Player.current.setMission(id);
        // update player states
        Mission mission = Campaign.getMission(Player.current.next);

        // Mission description
        TextView missionTextView = (TextView) view.findViewById(R.id.description);
        // Descriptions use square brackets and percent signs in place of tag characters, so
        // "[b]Go[%b]" becomes "<b>Go</b>" before Html.fromHtml renders it.
        missionTextView.setText(Html.fromHtml(mission.scenario.description.replace('[', '<').replace(']', '>').replace('%', '/')));

        // Victory description
        TextView victoryTextView = (TextView) view.findViewById(R.id.victory);
        victoryTextView.setText(mission.scenario.getVictory(getActivity()));

        // Specials description
        TextView specialTextView = (TextView) view.findViewById(R.id.specials);
        specialTextView.setText(mission.scenario.getSpecial(getActivity()));

        // The minimap is square, with its side taken from the minimap dimension resource in pixels
        // and truncated to an int.
        int size = (int) getResources().getDimension(R.dimen.minimap);
        Bitmap bitmap = mission.createBitmap(getActivity(), size, size, false);
        ImageView iv = (ImageView) view.findViewById(R.id.preview);
        iv.setImageBitmap(bitmap);

    }

    /**
     * Select a new campaign
     * 
     * @param campaign
     *            campaign index
     */
    void selectCampaign(int campaign)
    {
        // At startup, player.next is undefined : next mission in new
        // campaign is selected

        // Initialize array adapter for mission list
        missionList.clear();
        for( Mission m : Campaign.getCampaign(campaign).mission )
        {
            missionList.add(m.scenario.name);
        }
        ((ArrayAdapter<?>) spinnerMission.getAdapter()).notifyDataSetChanged();

        // The player picks its next mission inside the newly chosen campaign before the spinner is
        // positioned from Player.current.next.
        if( Player.current != null ) Player.current.nextMissionInCampaign(campaign);

        // The low two digits of the id count from 1 while spinner positions count from 0, so a
        // next of 203 selects the third mission.
        spinnerMission.setSelection(Player.current.next % 100 - 1);
    }

    void selectNextMission()
    {
        int id = Player.current.nextMission();
        // The id splits into zero-based spinner positions, so 203 gives campaign position 1 and
        // mission position 2.
        int c = id / 100 - 1;
        int m = id % 100 - 1;

        spinnerCampaign.setSelection(c);
        spinnerMission.setSelection(m);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {

        if( requestCode == MISSION )
        {
            if( resultCode == Activity.RESULT_OK )
            {
                // Only a RESULT_OK reply whose "result" extra is "success" counts. Calling equals
                // on the literal makes a missing extra compare false.
                if( "success".equals(data.getStringExtra("result")) )
                {
                    // Update current mission
                    if( Player.current != null )
                    {
                        // The win is recorded before selectNextMission asks the player for the
                        // next mission id, so the spinners move on to the following mission.
                        Player.current.setSuccess();
                        selectNextMission();
                    }

                }
            }
        }
    }

    public void setPlayer(String currentName)
    {
        // The name argument goes unused; the spinners are moved to the next mission of
        // Player.current.
        selectNextMission();
    }

}
