/*
 * Feeds an ExpandableListView with one group for each pack and one child row for each puzzle in
 * that pack, finding the puzzles in a map keyed by pack code. With no packs it reports a single
 * placeholder group with no children, inflated from an empty-list layout. Group rows show the pack
 * icon, name, level, total points and completed count, and tag the expand button with the group
 * position for PuzzleListActivity.expandClickHandler. Child rows show the puzzle's number, level,
 * score and state, and tag the play button with the puzzle id for playClickHandler.
 */
package com.melvarel.zygolex;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarel.zygolex.datamodel.Pack;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PuzzleListAdapter extends BaseExpandableListAdapter
{
	public static final String LOGTAG = "ZYGOLEX";

    /**
     * Used for inflating rows and for reaching resources, assets and the app's files directory.
     */
    private Context _context;

    // Group packs
    private List<Pack> _listDataHeader;

    // Puzzles keyed by pack code
    private HashMap<String, List<Puzzle>> _listDataChild;

    /**
     * Stores the references it is given; each pack's code must have an entry in the map, because
     * getChild and getChildrenCount call methods on the list they look up.
     */
    public PuzzleListAdapter(Context context, List<Pack> listDataHeader,HashMap<String, List<Puzzle>> listChildData)
    {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
    	// Returns null only when there are no packs, which is the placeholder case.
    	if(_listDataHeader.size() == 0)
    		return null;

    	Pack pack = this._listDataHeader.get(groupPosition);
    	List<Puzzle> groupList = this._listDataChild.get(pack.getCode());
        return groupList.get(childPosition);
    }

    public List<Puzzle> getChildList(int groupPosition)
    {
    	if(_listDataHeader.size() == 0)
    		return null;

    	Pack pack = this._listDataHeader.get(groupPosition);
    	return this._listDataChild.get(pack.getCode());
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Positions serve as ids; hasStableIds returns false, so the list does not depend on them
        // across data changes.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
    	if(_listDataHeader.size() == 0)
    		return 0;

    	Pack pack = this._listDataHeader.get(groupPosition);
        List<Puzzle> groupList = this._listDataChild.get(pack.getCode());
        return groupList.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
    	// The placeholder group's value is an empty string.
    	if(_listDataHeader.size() == 0)
    		return "";
    	
        return this._listDataHeader.get(groupPosition).getName();
    }

    @Override
    public int getGroupCount()
    {
        // Zero packs give one placeholder group; three packs give three groups.
        return (_listDataHeader.size() == 0) ? 1 : this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
	        LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        // The layout is picked only when no recycled view is passed in, so it follows the pack
	        // count at the time the view was inflated.
	        if(_listDataHeader.size() == 0)
	        	convertView = inflater.inflate(R.layout.listitem_puzzlesempty, parent, false);
	        else
	        	convertView = inflater.inflate(R.layout.listgroup_pack, null);
        }

        if(_listDataHeader.size() > 0)
        {
			Pack pack = _listDataHeader.get(groupPosition);
	        List<Puzzle> groupList = getChildList(groupPosition);

	        try{
			      ImageView icon = (ImageView)convertView.findViewById(R.id.imagePuzzlePackIcon);

			      Locale currentLocale = _context.getResources().getConfiguration().locale;
			      
			      String fileName = "";
			      // A density of 1.5 or more uses the HD icon file name.
			      if(Zygolex.screenDensity >= 1.5)
			    	  fileName = pack.getIconHDFilename57().toLowerCase(currentLocale);
			      else
			    	  fileName = pack.getIconFilename57().toLowerCase(currentLocale);
			      
			      File iconFile = new File(this._context.getFilesDir(), fileName);

			      InputStream ims;
			      // When no downloaded icon is in the files directory, the icon comes from a
			      // bundled asset named after the level: a level description of "Easy" at density
			      // 2.0 gives "iconeasy114x114.png".
			      if(iconFile.exists() == false)
			      {
			    	  String lowerCaseLevel = pack.getLevelDescription().toLowerCase(currentLocale);

			    	  String assetName = "";
			    	  if(Zygolex.screenDensity >= 1.5)
			    		  assetName = "icon" + lowerCaseLevel + "114x114.png";
			    	  else
			    		  assetName = "icon" + lowerCaseLevel + "57x57.png";
			    	  
				      ims = _context.getAssets().open(assetName);
			      }
			      else
			    	  ims = new FileInputStream(iconFile);

			      // The stream is closed once decoding is done.
			      Drawable d = Drawable.createFromStream(ims, null);
			      ims.close();
			      icon.setImageDrawable(d);		      
		   	}
		   	catch(IOException ex)
		   	{
		   		// If opening fails, the icon keeps whatever drawable the view already had, and the
		   		// text fields below are still filled in.
		   		Log.e(LOGTAG, "Failed to open assets: ", ex);
		   	}
	
	        TextView txtTitle = (TextView)convertView.findViewById(R.id.textPackTitle);
	        txtTitle.setTypeface(null, Typeface.BOLD);
	        txtTitle.setText(pack.getName());
	
	        TextView txtLevel = (TextView)convertView.findViewById(R.id.textPackLevel);
	        txtLevel.setTypeface(null, Typeface.BOLD);
	        txtLevel.setText(pack.getLevelDescription());
	
	        TextView txtPoints = (TextView)convertView.findViewById(R.id.textPackPoints);
	        txtPoints.setTypeface(null, Typeface.BOLD);
	        // The total is computed from this pack's own puzzle list, taken from the map.
	        txtPoints.setText(pack.getTotalScore(groupList) + " total points");
	
	        TextView txtStatus = (TextView)convertView.findViewById(R.id.textPackPuzzlesStatus);
	        txtStatus.setTypeface(null, Typeface.BOLD);
	        // The completed count comes from the puzzle list and the total from the pack, for
	        // example "3/10 completed".
	        txtStatus.setText(pack.getPuzzlesCompleted(groupList) + "/" + pack.getPuzzleCount() + " completed");
	
	        Button btnExpand = (Button)convertView.findViewById(R.id.buttonPackExpand);
	        // expandClickHandler reads this string back and turns it into a number with
	        // Integer.parseInt.
	        btnExpand.setTag(Integer.toString(groupPosition));
	
	        // A group bound as expanded gets its button turned to 90 degrees; both branches do the
	        // same thing.
	        if(isExpanded)
	        {        	
	            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	            	ObjectAnimator.ofFloat(btnExpand, "rotation", 0, 90).start();
	            else
	            	ObjectAnimator.ofFloat(btnExpand, "rotation", 0, 90).start();
	        }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Null only when there are no packs, and getChildrenCount then returns 0.
        final Puzzle pzl = (Puzzle)getChild(groupPosition, childPosition);

        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_puzzle, null);
        }

        if(pzl != null)
        {
			TextView nameText = (TextView)convertView.findViewById(R.id.textPuzzleNumber);
			nameText.setText(pzl.getNumberforPack());

	        TextView levelText = (TextView)convertView.findViewById(R.id.textPuzzleLevel);
	        levelText.setText(pzl.getLevelDescription());

	        TextView scoreText = (TextView)convertView.findViewById(R.id.textPuzzlePoints);
	        // Playing and replaying show orange with the resume label, completed shows green with the
	        // replay label, and any other value shows white with the play label. Scores appear only
	        // once a puzzle has been played.
	        if(pzl.getPlayState() > Puzzle.kPlayStateNone)
	        	scoreText.setText(pzl.getScore() + " points (" + pzl.getGameModeIndicator() + ")");
	        else
	        	scoreText.setText("");

	        TextView statusText = (TextView)convertView.findViewById(R.id.textPuzzleStatus);
	        statusText.setText(pzl.getPlayStateDescription());

	        int color = Color.rgb(255, 255, 255);
	        switch(pzl.getPlayState())
	        {
	        	case Puzzle.kPlayStatePlaying:
	        	case Puzzle.kPlayStateRePlaying:
	        		color = Color.rgb(247, 147, 30);
	        		break;

	        	case Puzzle.kPlayStateCompleted:
	        		color = Color.rgb(140, 198, 63);
	        		break;
	        }
	        statusText.setTextColor(color);
	        // Tags the status text with the child position as a string.
	        statusText.setTag(Integer.toString(childPosition));

	        Button button = (Button)convertView.findViewById(R.id.buttonPuzzlePlay);
	        // playClickHandler reads this id back as a Long to find the puzzle.
	        button.setTag(pzl.getId());

	        String buttonText;
	        switch(pzl.getPlayState())
	        {
	        	case Puzzle.kPlayStatePlaying:
		        	buttonText = this._context.getResources().getString(R.string.button_puzzlelist_resume);
		        	break;

	        	case Puzzle.kPlayStateCompleted:
		        	buttonText = this._context.getResources().getString(R.string.button_puzzlelist_replay);
		        	break;

	        	case Puzzle.kPlayStateRePlaying:
	        		buttonText = this._context.getResources().getString(R.string.button_puzzlelist_resume);
	        		break;

	        	default:
		        	buttonText = this._context.getResources().getString(R.string.button_puzzlelist_play);
		        	break;
	        }
	        button.setText(buttonText);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are positions: getGroupId and getChildId return the index they are given.
        return false;
    }
}
