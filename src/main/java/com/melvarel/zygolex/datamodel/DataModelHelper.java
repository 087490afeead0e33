/*
 * Converts between store IAP records, JSON text and Pack and Puzzle objects. Each single-item
 * converter returns null when a required key is missing or has the wrong type, and the list
 * builders leave out those items. A failure at the array level gives an empty list for packs. For
 * puzzles it gives the ones parsed before the failure.
 */
package com.melvarel.zygolex.datamodel;

import android.util.Log;

import com.melvarel.lib.SiriusIAP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataModelHelper {

	public static final String LOGTAG	= "ZYGOLEX";
	
	/**
	 * Catches any Exception, so a null list or a failing conversion gives an empty list, and packs
	 * already converted are dropped as well.
	 */
	static public List<Pack> IAPsToPacks(List<SiriusIAP> iaps) {
		
		List<Pack> plist;
		
		try {

			plist = new ArrayList<Pack>();
			
			Pack pack;

			Log.d("ZYGOLEX", "iaps to convert " + iaps.size());
			
			// parse the list of result
			for(SiriusIAP iap : iaps) {
			
				pack = IAPToPack(iap);
				
				if (pack != null) {
					
					plist.add(pack);
					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ZYGOLEX", "IAPsToPacks " + e.getMessage());
			plist = new ArrayList<Pack>();
			
		}
		
		return plist;
		
	}
	
	/**
	 * Copies the IAP fields first, then reads the payload JSON, which needs the capitalised keys
	 * "Level" and "PuzzleCount"; any JSONException gives null. With no "Puzzles" key the pack
	 * keeps its default empty puzzle list.
	 */
	static private Pack IAPToPack(SiriusIAP iap) {
	
		Pack pack = null;
		
		try {

			pack = new Pack();

			pack.setName(iap.getTitle());
			pack.setCode(iap.getCode());
			pack.setStatus(iap.getStatus());
			pack.setVersion(iap.getVersion());
			
	        // Pull the data from the JSONObject
	        JSONObject jso = new JSONObject(iap.getPayload());

	        // Get details
	        pack.setLevel(jso.getInt("Level"));
	        pack.setPuzzleCount(jso.getInt("PuzzleCount"));
		
            // Get puzzles
            if (jso.has("Puzzles")) {
            	JSONArray jsonPuzzles = jso.getJSONArray("Puzzles");
				pack.setPuzzles(DataModelHelper.parsePuzzlesJSON(pack.getCode(), jsonPuzzles));
            }

		
		} catch(JSONException je) {
			je.printStackTrace();
			Log.e("ZYGOLEX", "IAPsToPack " + je.getMessage());
			pack = null;
		}

		
		
		return pack;
		
		
	}

	/**
	 * If the text is not a JSON array, or an element is not an object, the whole result is an
	 * empty list, even when earlier packs parsed well.
	 */
	static public List<Pack> parsePacksJSON(String jsonData) {
		
		List<Pack> plist;
		
		try {

			plist = new ArrayList<Pack>();
			
			// create a JsonArray from the json data
			JSONArray jsonPacks = new JSONArray(jsonData);
			
			JSONObject jsonPack;
			Pack pack;

			// parse the list of result
			for (int i=0; i < jsonPacks.length(); i++) {
	
				// Retrieve the pack from the list
				jsonPack = jsonPacks.getJSONObject(i);
				
				pack = jsonObjectToPack(jsonPack);
				
				if (pack != null) {
					
					plist.add(pack);
					
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			
			plist = new ArrayList<Pack>();
			
		}
		
		return plist;
		
	}
	
	/**
	 * All six keys must be present with the right types; otherwise this gives null, and callers
	 * skip that pack.
	 */
	static private Pack jsonObjectToPack(JSONObject jsonPack) {
		
		Pack pack;
		
		try {

			pack = new Pack();
			pack.setName(jsonPack.getString("title"));
			pack.setCode(jsonPack.getString("packCode"));
			pack.setStatus(jsonPack.getInt("status"));
			pack.setVersion(jsonPack.getInt("version"));
			
			// retrieve detail data
			pack.setLevel(jsonPack.getInt("level"));
			pack.setPuzzleCount(jsonPack.getInt("puzzleCount"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			pack = null;
		}
		
		return pack;
	}

	/**
	 * Needs all four keys as strings; puzzleNumber is read as a string as well.
	 */
	static private Puzzle jsonObjectToPuzzle(JSONObject jsonPuzzle) {
		
		Puzzle puzzle;
		
		try {

			puzzle = new Puzzle();
			puzzle.setClues(jsonPuzzle.getString("puzzle"));
			puzzle.setAnswers(jsonPuzzle.getString("solution"));
			puzzle.setLinks(jsonPuzzle.getString("links"));
			puzzle.setNumber(jsonPuzzle.getString("puzzleNumber"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			puzzle = null;
		}
		
		return puzzle;
	}
	
	/**
	 * Maps each pack through ToIAP in order, with no error handling; a null list throws.
	 */
	static public List<SiriusIAP> PacksToIAPs(List<Pack> packs) {

		List<SiriusIAP> iaps = new ArrayList<SiriusIAP>();
		
		for(Pack p : packs) {
			
			iaps.add(p.ToIAP());
		}
		
		return iaps;
		
	}
	
	/**
	 * If an element is not a JSON object, the loop stops and the puzzles parsed before it are
	 * returned.
	 */
	static public List<Puzzle> parsePuzzlesJSON(String packCode, JSONArray jsonPuzzles) {
    
		List<Puzzle> puzzles = new ArrayList<Puzzle>();
		
		try {
		
			JSONObject jsonPuzzle;	        
        	Puzzle puzzle;
        	        	
			for (int i=0; i<jsonPuzzles.length(); i++) {
	        
				// Retrieve the puzzle from the JSONArray
				jsonPuzzle = jsonPuzzles.getJSONObject(i);
				
				puzzle = jsonObjectToPuzzle(jsonPuzzle);
				// A puzzle missing one of its keys is left out.
				if (puzzle == null)
					continue;
				// Tags each puzzle with its pack code, so it can be grouped with that pack.
				puzzle.setPackCode(packCode);
				
				puzzles.add(puzzle);
				
			}

		} catch(JSONException je) {
			je.printStackTrace();
		}
		
		return puzzles;
		
	}
	
	/**
	 * Reads only the first element of the array. An empty array, or a first pack without a
	 * "puzzles" array or a field that jsonObjectToPack reads, gives null.
	 */
	static public Pack parsePackJSON(String jsonData) {
		
		Pack pack = null;
		
		try {
			 // Retrieve a JSONArray from the stored JSON data
	        JSONArray jsonPacks = new JSONArray(jsonData);
			JSONObject jsonPack;	        
        	JSONArray jsonPuzzles;
        	
	        // Get the first pack and its puzzles
	        if (jsonPacks.length() > 0) {

	        	jsonPack = jsonPacks.getJSONObject(0);
	        	
				pack = jsonObjectToPack(jsonPack);
			
				// Reads the lowercase "puzzles" key, unlike the "Puzzles" key in an IAP payload.
				jsonPuzzles = jsonPack.getJSONArray("puzzles");
	        
				if (pack != null)
					pack.setPuzzles(DataModelHelper.parsePuzzlesJSON(pack.getCode(), jsonPuzzles));

	        }
	        
		} catch(JSONException je) {
			je.printStackTrace();
			pack = null;
		}
		
		return pack;
		
	}
}
