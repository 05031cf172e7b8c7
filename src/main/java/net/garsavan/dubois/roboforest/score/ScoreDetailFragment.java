/*
 * Shows the breakdown of one ScoreList entry, either as a dialog or embedded in the layout. On
 * attach it hands itself to the host's ScoreIdListener, and the host then sets id and calls
 * updateDetail. onCreateView builds a four-tab layout and keeps it in view, and updateDetail
 * passes that view to Score.display for entry id. Nothing is filled until a view exists and id is
 * non-negative.
 */
package net.garsavan.dubois.roboforest.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import net.garsavan.dubois.roboforest.R;

public class ScoreDetailFragment extends DialogFragment {

    private View view;
    /**
     * Position in the ScoreList; -1 means no score is chosen.
     */
    int id=-1;

    @Override
    public void onAttach(Activity activity) {
    	// The host activity must implement ScoreIdListener, or this cast throws
    	// ClassCastException.
    	super.onAttach(activity);
    	((ScoreIdListener)activity).setIdListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a tag equal to the imbed string keeps it embedded; any other tag, such as the
        // "dialog" tag that ScoreActivity uses, shows it as a dialog.
        setShowsDialog(!getString(R.string.imbed).equals(getTag()));
        // Not retained, so a recreated fragment starts again with id -1 until the host sets it.
        setRetainInstance(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = 
        		new AlertDialog.Builder(getActivity());
        // Pass null as the parent view because its going in the dialog layout
        View view=getActivity().getLayoutInflater().inflate(R.layout.score, null);
        // The button has no action of its own; AlertDialog buttons dismiss the dialog by default.
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // User clicked OK
                   }
               });
        builder.setView(view);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
		dialog.show();
        return dialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tab layout is inflated on its own; the fragment manager puts it in the container. The
		// view passed to display() is that layout, so findViewById reaches the rows.
		view = inflater.inflate(R.layout.score_tab, container, false);
		TabHost mTabHost = (TabHost) view.findViewById(R.id.tabhost_score);
        // setup() is needed before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        mTabHost.setup();
        // Each tab shows one table of the same layout; display() fills rows in all four tables at
        // once.
        mTabHost.addTab(mTabHost.newTabSpec("tab1")
                .setIndicator(createTab(inflater, getString(R.string.basics)))
                .setContent(R.id.table_score_basic));
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
                .setIndicator(createTab(inflater, getString(R.string.map)))
                .setContent(R.id.table_score_mult));
        mTabHost.addTab(mTabHost.newTabSpec("tab3")
                .setIndicator(createTab(inflater, getString(R.string.tower)))
                .setContent(R.id.table_score_tower));
        mTabHost.addTab(mTabHost.newTabSpec("tab4")
                .setIndicator(createTab(inflater, getString(R.string.network)))
                .setContent(R.id.table_score_network));
        mTabHost.setCurrentTab(0);
		// Fills the rows now if the host has already set id before the view was built.
		updateDetail();
		return view;
	}

    private View createTab(LayoutInflater inflater, String text){
        View tv = inflater.inflate(R.layout.tab_dark, null);
        TextView tvText = (TextView)tv.findViewById(R.id.tab_text);
        tvText.setText(text);
        return tv;
    }
    
    public void updateDetail() {
        if(view==null || id < 0)
        	return;
        // Looks up the score by position in the shared ScoreList on each call, so it follows the
        // list's current order.
        ScoreList.get(getActivity()).get(id).display((ViewGroup) view);
    }

	public static DialogFragment newInstance() {
		return new ScoreDetailFragment();
	}

}
