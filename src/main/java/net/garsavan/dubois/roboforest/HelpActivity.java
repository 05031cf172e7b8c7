/*
 * Shows a help list with one row per motif from a new MotifList: the motif's image drawn over a 10
 * by 10 backdrop map, its name, and three bonus icons with descriptions for the values 1, 2 and 3.
 * The options menu is the app's main menu with the help entry disabled, and selections go to
 * Utils.doMenu before the default handling.
 */
package net.garsavan.dubois.roboforest;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.garsavan.dubois.roboforest.graphics.SpriteSheet;
import net.garsavan.dubois.roboforest.map.DefenseMap;

@SuppressWarnings("deprecation")
public class HelpActivity extends Activity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.help);

		ListView list = (ListView) findViewById(R.id.list);
			
		// motifs is final so the anonymous adapter can index it by row position.
		final Motif[] motifs=new MotifList().list.toArray(new Motif[1]);
		Bonus.loadBonusImage(this);

		// One backdrop map is shared by every row's image.
		final DefenseMap backdrop=new DefenseMap(10,10,SpriteSheet.get(this, R.drawable.map));
		
		list.setAdapter(new ArrayAdapter<Motif>(this, R.layout.motif,motifs)
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A recycled row is reused and only inflated when none is given.
				if (convertView == null)
				{
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(R.layout.motif, parent,false);
				}
				

				((ImageView) convertView.findViewById(R.id.img)).setImageBitmap(motifs[position].createImage(getBaseContext(),backdrop));				
				((TextView) convertView.findViewById(R.id.title)).setText(getResources().getString((motifs[position].name)));

				// The same name resource id used for the title keys the bonus lookup.
				Bonus.BonusEffect b = Bonus.map.get(motifs[position].name);


				((ImageView) convertView.findViewById(R.id.bonus1)).setImageBitmap(b.getBitmap(1));
				((ImageView) convertView.findViewById(R.id.bonus2)).setImageBitmap(b.getBitmap(2));
				((ImageView) convertView.findViewById(R.id.bonus3)).setImageBitmap(b.getBitmap(3));

				((TextView) convertView.findViewById(R.id.description1)).setText( b.description(getBaseContext(),1));
				((TextView) convertView.findViewById(R.id.description2)).setText(b.description(getBaseContext(),2));
				((TextView) convertView.findViewById(R.id.description3)).setText( b.description(getBaseContext(),3));
			

				return convertView;
			}


		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Falls back to the default handling only when Utils.doMenu returns false.
		return Utils.doMenu(this,item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		// The help entry is disabled since this screen is already showing.
		menu.findItem(R.id.helpmenu).setEnabled(false);
		return true;

	}

}
