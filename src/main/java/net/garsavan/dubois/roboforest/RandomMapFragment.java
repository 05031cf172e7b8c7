package net.garsavan.dubois.roboforest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.garsavan.dubois.roboforest.mission.Mission;

/**
 * This class contains information about random map to be displayed on the Random map board. It also holds information
 * about the mission to be started
 */
public class RandomMapFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Request code used when starting a random mission
     */
    protected static final int RANDOM = 2;

    /**
     * Mission currently displayed as a bitmap
     */
    private Mission randomMission;

    /**
     * Reference to the layout
     */
    private View view;

    private CreateMissionBitmap createMissionBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Render UI
        view = inflater.inflate(
                R.layout.random_map_fragment, container, false);

        // Init UI element state and bind them to actions
        updateRandomMission();

        // Setup Difficulty
        RadioGroup difficulty = (RadioGroup)view.findViewById(R.id.difficulty);
        check(difficulty, Mission.getDifficulty(getActivity()));
        difficulty.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int level = findPosInGroup(group, checkedId);
                Mission.setDifficulty(getActivity(), level);
                // Difficulty changes the current mission in place and saves it, without rebuilding
                // the map, unlike size and length below, which regenerate it.
                randomMission.setDifficulty(level);
            }
        });

        // setup Map Size
        RadioGroup size = (RadioGroup)view.findViewById(R.id.mapSize);
        check(size, Mission.getMapSize(getActivity()));
        size.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int size = findPosInGroup(group, checkedId);
                Mission.setSize(getActivity(), size);
                updateRandomMission();
            }
        });

        // Setup Path size
        RadioGroup length = (RadioGroup)view.findViewById(R.id.pathLength);
        check(length, Mission.getPathLength(getActivity()));
        length.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int size = findPosInGroup(group, checkedId);
                Mission.setLength(getActivity(), size);
                updateRandomMission();
            }
        });

        // Launches the game with the mission shown in the preview; the result comes back under
        // request code RANDOM.
        Button buttonRandom = (Button)view.findViewById(R.id.startRandom);
        buttonRandom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // We call start game with the preferred mission
                Intent intent = new Intent(getActivity(), GameActivity.class);
                //avoid a bug when no map is preallocated
                if(randomMission != null ) intent.putExtra("mission", randomMission.getBundle());
                // We detect if we return from the random.
                startActivityForResult(intent,RANDOM);
            }
        });

        Button buttonRandomize = (Button)view.findViewById(R.id.changeMap);
        buttonRandomize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Updating map and image
                updateRandomMission();
            }
        });

        // respond to clicks on check box of effect
        setRes();
        ((SeekBar)view.findViewById(R.id.seekBarResource)).setOnSeekBarChangeListener(this);
        View.OnClickListener checkBoxListener = new View.OnClickListener() {
            public void onClick(View v) {
                onCheckBoxClicked(v);
            }
        };
        // The check boxes sit one level down inside the child layouts of res_layout; only that
        // depth is searched, so a box nested deeper gets no listener.
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.res_layout);
        for (int i = 0; i < ll.getChildCount();i++){
            View child = ll.getChildAt(i);
            if ( child instanceof ViewGroup ) {
                ViewGroup vg = (ViewGroup)child;
                for (int u = 0; u < vg.getChildCount();u++){
                    View box = vg.getChildAt(u);
                    if (box instanceof CheckBox)
                        ((CheckBox)box).setOnClickListener(checkBoxListener);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The preview being made belongs to this view: it is dropped before the fragment detaches,
        // so its background work never outlives it.
        if (createMissionBitmap != null) {
            createMissionBitmap.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Converts a RadioStatus id (as returned by the findById(int) function) into position of the given Radio Group
     * object. Used to attach name to the state of the radio groups.
     * 
     * @param group Group among which to sarch for the childe
     * @param checkedId Id of the checked child
     * @return position in the group of the checkedId
     */
    private int findPosInGroup(RadioGroup group, int checkedId) {
        // Inverse of check(): maps a checked view id back to its child position, so the stored
        // preference is an index and child order in the layout defines its meaning. An id of -1
        // (selection cleared) gives -1.
        return group.indexOfChild(group.findViewById(checkedId));
    }

    /**
     * Puts the given position in the given RadioStatus. Calles method above in reverse order
     * 
     * @param radioGroup Group to check
     * @param value posiyion of the child to set checked
     */
    private void check(RadioGroup radioGroup, int value) {
        // The value is a child position, not a view id; it must lie within the group's child count
        // or getChildAt returns null and getId throws.
        radioGroup.check(radioGroup.getChildAt(value).getId());
    }

    /**
     * Creates a new random bitmap with random map: a new mission is created and converted to a bitmap
     */
    private void updateRandomMission() {
        // clear running task
        if (createMissionBitmap != null && createMissionBitmap.getStatus() != AsyncTask.Status.FINISHED){
            // Cancelling stops a stale preview from replacing the newer one in onPostExecute; a
            // cancelled task gets onCancelled instead of onPostExecute.
            createMissionBitmap.cancel(true);
        }
        // Create a random mission based on preferences
        randomMission = Mission.getPreferedMission(getActivity());
        // An AsyncTask instance runs only once, so each update needs a fresh task.
        createMissionBitmap = new CreateMissionBitmap();
        createMissionBitmap.execute(randomMission);
    }

    /**
     * This handles the cliking of the resource check boxes
     * 
     * @param v elemetn clicked
     */
    public void onCheckBoxClicked(View v) {
        // Is the view now checked?
        boolean checked = ((CheckBox)v).isChecked();
        // Check which checkbox was clicked
        switch (v.getId()) {
            // Entering random mode stores the negated seek bar count; leaving it stores the mask
            // built from the type boxes, so the two modes never mix in one value.
            case R.id.checkBoxRandom:
                if (checked) {
                    // We reset value to the one of seekBar
                    Mission.setRes(getActivity(), -((SeekBar)view.findViewById(R.id.seekBarResource)).getProgress());
                }else{
                    Mission.setRes(getActivity(), getRes());
                }
                break;
            case R.id.checkBoxVolcano:
                setPrefRes(4, checked);
                break;
            case R.id.checkBoxStone:
                setPrefRes(1, checked);
                break;
            case R.id.checkBoxLake:
                setPrefRes(2, checked);
                break;
            case R.id.checkBoxThunder:
                setPrefRes(8,checked);
                break;
            case R.id.checkBoxCrystal:
                setPrefRes(16,checked);
                break;
        }
        // Every box change regenerates the preview, including the random box itself.
        updateRandomMission();
    }

    /**
     * Set or unset the resource described by i depending od checked
     * 
     * @param i Resource to toogle
     * @param checked if the resource should be added or removed
     */
    private void setPrefRes(int i, boolean checked) {
        int res = Mission.getRes(getActivity());
        CheckBox checkBoxRandom = ((CheckBox)view.findViewById(R.id.checkBoxRandom));
        // Check if otherwise we have to set some default values
        if (checkBoxRandom.isChecked()) {
            checkBoxRandom.setChecked(false);
            res = getRes();
        }

        // The bit values passed by onCheckBoxClicked must be single distinct bits matching
        // getRes(), or toggling one type would change another.
        if(checked) res |= i;
        else res &= ~i;
        Mission.setRes(getActivity(), res);
    }

    /**
     * Makes the GUI in the right resource sate acording to the value int the preference file
     */
    private void setRes() {
        // Resource preference encoding: a negative value means random mode with the count stored
        // as its magnitude (e.g. -3 means three random resources); zero or positive is a bit mask
        // of chosen types.
        int res = Mission.getRes(getActivity());
        // We setup random checkBox
        CheckBox checkBoxRandom = ((CheckBox)view.findViewById(R.id.checkBoxRandom));
        // Checking this box triggers no click listener, so restoring state here does not write the
        // preference back.
        checkBoxRandom.setChecked(res < 0);
        // check each of them
        if (res >= 0) {
            ((CheckBox)view.findViewById(R.id.checkBoxStone)).setChecked((res & 1) != 0);
            ((CheckBox)view.findViewById(R.id.checkBoxLake)).setChecked((res & 2) != 0);
            ((CheckBox)view.findViewById(R.id.checkBoxVolcano)).setChecked((res & 4) != 0);
            ((CheckBox)view.findViewById(R.id.checkBoxThunder)).setChecked((res & 8) != 0);
            ((CheckBox)view.findViewById(R.id.checkBoxCrystal)).setChecked((res & 16) != 0);
        }else{
            ((SeekBar)view.findViewById(R.id.seekBarResource)).setProgress(-res);
        }
        ((TextView)view.findViewById(R.id.TextViewResNum)).setText(Integer.toString(((SeekBar)view
                .findViewById(R.id.seekBarResource)).getProgress()));
    }

    /**
     * Gives the integer encoding the preferable resource type
     * 
     * @return pref resource
     */
    private int getRes() {
        // Builds the same bit mask setRes() decodes: stone 1, lake 2, volcano 4, thunder 8,
        // crystal 16; e.g. stone and volcano give 5.
        int res = 0;
        if (((CheckBox)view.findViewById(R.id.checkBoxStone)).isChecked()) res++;
        if (((CheckBox)view.findViewById(R.id.checkBoxLake)).isChecked()) res += 2;
        if (((CheckBox)view.findViewById(R.id.checkBoxVolcano)).isChecked()) res += 4;
        if (((CheckBox)view.findViewById(R.id.checkBoxThunder)).isChecked()) res += 8;
        if (((CheckBox)view.findViewById(R.id.checkBoxCrystal)).isChecked()) res += 16;
        return res;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView)view.findViewById(R.id.TextViewResNum)).setText(Integer.toString(((SeekBar)view
                .findViewById(R.id.seekBarResource)).getProgress()));
        // Any progress change, even one set by code, ticks the random box so the UI shows random
        // mode.
        CheckBox checkBoxRandom = ((CheckBox)view.findViewById(R.id.checkBoxRandom));
        // Moving the seek bar selects the random resource mode
        if(!checkBoxRandom.isChecked()) checkBoxRandom.setChecked(true);
        // setProgress in setRes() also lands here with fromUser false; only user drags write the
        // preference and regenerate, so restoring the UI does not rebuild the map.
        if (fromUser) {
            Mission.setRes(getActivity(), -((SeekBar)view.findViewById(R.id.seekBarResource)).getProgress());
            updateRandomMission();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do here
    }

    /**
     * Display the progress bar when mission is generated and display it as soon as it is ready
     */
    class CreateMissionBitmap extends AsyncTask<Mission, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {
            // Hides the old preview and shows the spinner until the new bitmap arrives.
            view.findViewById(R.id.randomPreview).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.progressBarMap).setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Mission... missions) {

            // The dimension is in pixels already scaled for the screen; the preview is square,
            // with width and height both set to it.
            int size = (int)getResources().getDimension(R.dimen.minimap);
            // Runs off the UI thread; onDestroyView cancels the task before the fragment detaches.
            return missions[0].createBitmap(getActivity(), size, size, false);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Swaps back: new preview visible, progress spinner hidden.
            ImageView preview = ((ImageView)view.findViewById(R.id.randomPreview));
            preview.setImageBitmap(result);
            view.findViewById(R.id.randomPreview).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBarMap).setVisibility(View.INVISIBLE);
        }
    }
}
