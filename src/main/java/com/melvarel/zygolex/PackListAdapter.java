/*
 * Binds a list of Pack objects to list rows. getCount returns the list size, but returns one for
 * an empty list so a single placeholder row is drawn, and zero for null. getView inflates or
 * reuses a row view, swapping layouts when a recycled view has the wrong kind. It then fills in
 * the icon (from the files directory or a bundled asset chosen by density), title, puzzle count
 * and optional price. Finally it tags the buy and info buttons with the pack code that the
 * activities' click handlers read.
 */
package com.melvarel.zygolex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarel.zygolex.datamodel.Pack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class PackListAdapter extends ArrayAdapter<Pack> {
	public final static String LOGTAG = "ZYGOLEX";
	List<Pack> _packs; 
	Context _context;
	boolean[] _listStatus;
	
	public PackListAdapter(Context context, List<Pack> packs, boolean[] status) {
		super(context, R.layout.listitem_pack, packs);
		_context = context;
		_packs = packs;
		_listStatus = status;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		
		if (_packs == null)
			count = 0;
		else {
			count = _packs.size();
			
			// An empty list becomes one row. For example, size 0 gives 1, and getView at position
			// 0 sees position >= size and draws the empty layout.
			if (count == 0)
				count = 1;
		}
		
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Check if there are any pack entries
			if (position >= _packs.size()) {
				// Display the empty entry view instead
				convertView = inflater.inflate(R.layout.listitem_packempty, parent, false);
				return convertView;
			}
			else
				convertView = inflater.inflate(R.layout.listitem_pack, parent, false);
		}
		else {
			// Check if there are any pack entries
			if (position >= _packs.size()) {
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_packempty, parent, false);
				return convertView;
			}
			// A recycled empty entry view has none of the pack views
			else if (convertView.findViewById(R.id.textPackTitle) == null) {
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_pack, parent, false);
			}
		}
		
		Pack pack = _packs.get(position);
		
		Locale locale = _context.getResources().getConfiguration().locale;
		try {
			ImageView image = (ImageView)convertView.findViewById(R.id.imagePackIcon);
			String fileName;
			// At density 1.5 or more the HD 57 icon is tried and the fallback asset is 114x114.
			// Otherwise level "Hard" falls back to "iconhard57x57.png".
			if (Zygolex.screenDensity >= 1.5)
				fileName = pack.getIconHDFilename57().toLowerCase(locale);
			else
				fileName = pack.getIconFilename57().toLowerCase(locale);
			File file = new File(_context.getFilesDir(), fileName);
			InputStream ims;
			
			if (!file.exists()) {
				String levelDesc = pack.getLevelDescription().toLowerCase(locale);
				
				if (Zygolex.screenDensity >= 1.5)
					fileName = "icon" + levelDesc + "114x114.png";
				else
					fileName = "icon" + levelDesc + "57x57.png";
				ims = _context.getAssets().open(fileName);
			}
			else
				ims = new FileInputStream(file);
			
		    Drawable d = Drawable.createFromStream(ims, null);
		    ims.close();
		    image.setImageDrawable(d);
		}
		catch(IOException ex) {
	        Log.e(LOGTAG, "Failed to open assets: ", ex);
		}
		
		TextView label = (TextView)convertView.findViewById(R.id.textPackTitle);
		label.setText(pack.getName() + " - " + pack.getLevelDescription());
		
		label = (TextView)convertView.findViewById(R.id.textPackPuzzleCount);
		label.setText(pack.getPuzzleCount() + " puzzles");
		
		label = (TextView)convertView.findViewById(R.id.textPackPrice);
		// Null-checked because the row layout may not contain a price label.
		if (label != null) {
			label.setText(pack.getPrice());
		}
		
		Button button = (Button)convertView.findViewById(R.id.buttonBuyPack);
		// Both buttons carry the same pack code; PackListActivity.buyClickHandler reads it back
		// from the tag.
		button.setTag(pack.getCode());
		button = (Button)convertView.findViewById(R.id.buttonPackInfo);
		button.setTag(pack.getCode());
		
		return convertView;
	}
}
