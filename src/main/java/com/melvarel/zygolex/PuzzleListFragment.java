/*
 * Shows each fully purchased pack as a group in an expandable list, with that pack's puzzles as
 * its children, and opens PuzzleActivity for a tapped puzzle. refreshDisplay re-queries the packs
 * and puzzles and puts a new adapter on the list. It runs from onCreateView, onActivityCreated,
 * onResume and on each pack broadcast the fragment listens for. The broadcast receiver lives only
 * between onResume and onPause. Every refresh needs _view, so nothing may call refreshDisplay
 * before onCreateView has inflated the layout.
 */
package com.melvarel.zygolex;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.melvarel.zygolex.datamodel.Pack;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.util.HashMap;
import java.util.List;

public class PuzzleListFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	public static final String LOGTAG	= "ZYGOLEX";
	private ExpandableListView _expListView;
	private List<Pack> _listDataHeader;
	/**
	 * Puzzles keyed by pack code; a group's children are found through its header's code, so two
	 * packs sharing a code would share one list.
	 */
	private HashMap<String, List<Puzzle>> _listDataChild;
	private View _view;
	
	private BroadcastReceiver _receiver;
	
	public PuzzleListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 _view  = inflater.inflate(R.layout.puzzlelist_fragment, container, false);

    	// Must come before the listeners are set, because refreshDisplay is what assigns
    	// _expListView; without it the next line would throw a NullPointerException.
    	refreshDisplay();
 	    _expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

    		// called when a child is clicked
        	@Override
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            
        		// groupPosition and childPosition index the same lists the adapter was built from,
        		// so they stay valid until the next refresh replaces both.
        		Pack pack = _listDataHeader.get(groupPosition);
				List<Puzzle> puzzles = _listDataChild.get(pack.getCode());
				Puzzle puzzle = puzzles.get(childPosition);
            
				StartPuzzle(puzzle);
            
				// Returning false leaves the click unconsumed, so the list's default child-click
				// handling still runs after the puzzle is started.
				return false;
        	}
        
    	});
    	_expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

    		// consume group clicks so the groups cannot be collapsed
        	@Override
        	public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
            
        		return true;
        		
        	}
        
    	});
    	
    	
    	return _view;
	
	}

	@Override
	public void onResume() {
		super.onResume();
		
    	refreshDisplay();

	    // The guard keeps one receiver registered at a time; onPause clears the field, so each
	    // resume builds and registers a fresh one.
	    if (_receiver == null) {
	      	_receiver = new BroadcastReceiver() {
    	    	@Override
    	    	public void onReceive(Context context, Intent intent) {
		    		if (Zygolex.BROADCAST_PACKDATAUPDATED.equals(intent.getAction())) {
    	    		
	    	    		refreshDisplay();

		    		} else if (Zygolex.BROADCAST_PACKRESTOREUPDATED.equals(intent.getAction())) {
    	    		
	    	    		refreshDisplay();

		    		} else if (Zygolex.BROADCAST_PACKPURCHASED.equals(intent.getAction())) {

		    			Zygolex.showAlertDialog(getActivity(), "Pack purchased", "You can find your purchased pack under the Packs Purchased list", null);
		    			
	    	    		refreshDisplay();

		    		} else if (Zygolex.BROADCAST_PACKSRESTORED.equals(intent.getAction())) {
    	    		
	    	    		refreshDisplay();

		    		}
    	    	}
        	};

        	IntentFilter filter = new IntentFilter();
        	filter.addAction(Zygolex.BROADCAST_PACKDATAUPDATED);
        	filter.addAction(Zygolex.BROADCAST_PACKRESTOREUPDATED);
        	filter.addAction(Zygolex.BROADCAST_PACKSRESTORED);
        	filter.addAction(Zygolex.BROADCAST_PACKPURCHASED);
        	// Registered on the host activity, so it must be unregistered on that same activity,
        	// which onPause does.
        	getActivity().registerReceiver(_receiver, filter);
        
	    }
		
	}

	@Override
	public void onPause() {
		super.onPause();
    	if (_receiver != null) {
    		getActivity().unregisterReceiver(_receiver);
    		// Clearing the field lets the next onResume register again and stops a second pause
    		// from unregistering a receiver that is already gone.
    		_receiver = null;
    	}
		
	}

	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		refreshDisplay();

   	}

	public void StartPuzzle(Puzzle puzzle) {
    	
		// Uses _view for the context, so this only works after onCreateView has run.
		Intent intent = new Intent(_view.getContext(), PuzzleActivity.class);
		
		// Each puzzle field is sent as its own extra rather than as the Puzzle object, so the new
		// activity gets only what is put here.
		intent.putExtra("puzzleId", puzzle.getId());
		intent.putExtra("number", puzzle.getNumber());
		intent.putExtra("packCode", puzzle.getPackCode());
		intent.putExtra("clues", puzzle.getClues());
		intent.putExtra("answers", puzzle.getAnswers());
		intent.putExtra("links", puzzle.getLinks());
		intent.putExtra("guesses", puzzle.getGuesses());
		intent.putExtra("linkOrder", puzzle.getLinkOrder());
		intent.putExtra("linkTypes", puzzle.getLinkTypes());
		intent.putExtra("playState", puzzle.getPlayState());
		intent.putExtra("gameMode", puzzle.getGameMode());
		intent.putExtra("score", puzzle.getScore());
		intent.putExtra("rating", puzzle.getRating());
		intent.putExtra("duration", puzzle.getDuration());
		intent.putExtra("startTime", puzzle.getStartTime());
		
		startActivity(intent);
	
	}
	
	public void refreshDisplay() {
		
        // preparing list data
        prepareListData();

	    // get the listview
	    _expListView = (ExpandableListView)_view.findViewById(R.id.listPuzzles);
	    
	    // When the adapter has no groups, for example when no pack has completed purchase, the
	    // android.R.id.empty view is shown instead.
	    _expListView.setEmptyView(_view.findViewById(android.R.id.empty));
	    
	    // A new adapter is built on every refresh instead of updating the old one, so the list
	    // always shows the data just queried.
	    BaseExpandableListAdapter listAdapter = new PuzzleListAdapter(_view.getContext(), _listDataHeader, _listDataChild); 
        // setting list adapter
        _expListView.setAdapter(listAdapter);

	}

	/*
	 * Preparing the list data
	 */
	private void prepareListData() {

		// Only packs whose status is purchase-complete become groups; packs with any other status
		// are not listed.
		_listDataHeader = Zygolex.datasource.findPacksWithStatus(Pack.kPackStatusPurchaseComplete);
        
		// set up content
		_listDataChild = new HashMap<String, List<Puzzle>>();
        
		for(int i = 0; i < _listDataHeader.size(); i++) {
        	Pack p = _listDataHeader.get(i);

        	// add child items 
			List<Puzzle> puzzles = Zygolex.datasource.findPuzzlesForPack(p.getCode());
        	// Group order comes from the header list, while the children are reached only through
        	// this code-keyed map.
        	_listDataChild.put(p.getCode(), puzzles); // Header, Child data
        }
 	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}
    
   
}
