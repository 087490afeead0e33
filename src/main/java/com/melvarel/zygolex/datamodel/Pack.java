package com.melvarel.zygolex.datamodel;

import android.content.Context;
import android.util.Pair;

import com.melvarel.lib.LocalFileUtils;
import com.melvarel.lib.SiriusIAP;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One puzzle pack. Its status is an ordered scale from kPackStatusUnavailable to
 * kPackStatusPurchaseComplete, and ToIAP compares against that order.
 */
public class Pack {

	private long _id;
	private String _code;
	private String _name;
	private int _level;
	private int _status;
	private String _price = "0.00";
	private int _puzzleCount;
	private int _version;
	/**
	 * Starts as an empty list, so the count and score methods work before setPuzzles is called.
	 */
	private List<Puzzle> _puzzles = new ArrayList<Puzzle>();
	
	// constants defining the difficulty levels 
	final public static int kDifficultyLevelNone		= 0;
	final public static int kDifficultyLevelMixed		= 10;
	final public static int kDifficultyLevelEasy		= 14;
	final public static int kDifficultyLevelMedium	= 15;
	final public static int kDifficultyLevelHard		= 16;
	final public static int kDifficultyLevelFiendish	= 17;
	
	// constants defining the pack status levels 
    /** pack is unavailable **/
	public static final int kPackStatusUnavailable = 0;		
	/** pack is still in testing phase **/
	public static final int kPackStatusTesting = 1;		
    /** pack is avalaible on server **/
	public static final int kPackStatusAvailable = 2;	
    /** pack is incomplete on local storage **/
	public static final int kPackStatusLocalIncomplete = 3;	
    /** pack is complete on local storage **/
	public static final int kPackStatusLocalComplete = 4;
    /** pack is incomplete on local storage which relates to the newer version available on remote server **/
	public static final int kPackStatusRemoteIncomplete = 5;
	/** pack version is the same as the one available on remote server **/
	public static final int kPackStatusRemoteComplete = 6;
	/** pack has not been purchased **/
	public static final int kPackStatusNotPurchased = 7;	
	/** pack purchase is incomplete **/
	public static final int kPackStatusPurchaseIncomplete = 8;	
	/** pack purchase is complete **/
	public static final int kPackStatusPurchaseComplete = 9;
	
	
	public Pack() {
		// Overrides the field initializer, so a new pack's price starts as "" rather than "0.00".
		_price = "";
	}

	public long getId() {
		return _id;
	}

	public void setId(long _id) {
		this._id = _id;
	}

	public String getCode() {
		return _code;
	}

	public void setCode(String _code) {
		this._code = _code;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public int getLevel() {
		return _level;
	}

	public void setLevel(int _level) {
		this._level = _level;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int _status) {
		this._status = _status;
	}

	public String getPrice() {
		return _price;
	}

	public void setPrice(String _price) {
		this._price = _price;
	}

	public int getPuzzleCount() {
		return _puzzleCount;
	}

	public void setPuzzleCount(int _puzzleCount) {
		this._puzzleCount = _puzzleCount;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int _version) {
		this._version = _version;
	}

	// returns the puzzles associated to this pack (may be empty)
	public List<Puzzle> getPuzzles() {
		return _puzzles;
	}

	// add the puzzles to this pack
	public void setPuzzles(List<Puzzle> puzzles) {
		_puzzles  = puzzles;
	}
	
	// returns the prefix to the filenames
	public String getPrefix() {
		
		// The last two characters of the code; for example, code "XY07" gives "07". The code must
		// be non-null and at least two characters long, or this throws.
		return _code.substring(_code.length() - 2);

	}
	
	/* local filenames **/
	public String getIconFilename57() { return getPrefix() + "Icon57x57.png"; }
	public String getIconFilename114() { return getPrefix() + "Icon114x114.png"; }
	public String getScreenImagesFilename() { return getPrefix() + "Screens.jpg"; }
	/**
	 * Returns the same name as getIconFilename114.
	 */
	public String getIconHDFilename57() { return getPrefix() + "Icon114x114.png"; }
	public String getIconHDFilename114() { return getPrefix() + "Icon114x114HD.png"; }
	public String getScreenImagesHDFilename() { return getPrefix() + "ScreensHD.jpg"; }
	public String getDetailsFilename() { return getPrefix() + "Details.html"; }
	

	/* server filenames **/
	public String getServerIconFilename57() { return getPrefix() + "Icon57x57.png"; }
	public String getServerIconFilename114() { return getPrefix() + "Icon114x114.png"; }
	public String getServerScreenImagesFilename() { return getPrefix() + "Screens.jpg"; }
	public String getServerIconHDFilename57() { return getPrefix() + "Icon57x57@2x.png"; }
	public String getServerIconHDFilename114() { return getPrefix() + "Icon114x114@2x.png"; }
	public String getServerScreenImagesHDFilename() { return getPrefix() + "Screens@2x.jpg"; }
	public String getServerDetailsFilename() { return getPrefix() + "Details.html"; }
	
	/**
	 * Any level not matched below, including kDifficultyLevelNone, reads as "Mixed".
	 */
	public String getLevelDescription() {

		String desc = "Mixed";
		
		switch(_level) {
			case kDifficultyLevelEasy:
				desc = "Easy";
				break;
			case kDifficultyLevelMedium:
				desc = "Medium";
				break;
			case kDifficultyLevelHard:
				desc = "Hard";
				break;
			case kDifficultyLevelFiendish:
				desc = "Fiendish";
				break;				
			case kDifficultyLevelMixed:
				desc = "Mixed";
				break;				
		}
			
		
		return desc;
		
	}

	// returns the number of completed puzzles
	public int getPuzzlesCompleted() {
		
		return getPuzzlesCompleted(_puzzles);
	}
	
	// returns the number of completed puzzles from the given list
	public int getPuzzlesCompleted(List<Puzzle> puzzles) {

		Puzzle puzzle;
		int count = 0;
		
		// parse the list of result
		for(int index = 0; index < puzzles.size(); index++) {
	
			// Retrieve the puzzle from the list
			puzzle = puzzles.get(index);
			// A puzzle being replayed was completed before, so it counts too.
			if ((puzzle.getPlayState() == Puzzle.kPlayStateCompleted) ||
				(puzzle.getPlayState() == Puzzle.kPlayStateRePlaying)) {
				
				count++;
			}
		}

		return count;
		
	}

	// returns the total score of the puzzles
	public int getTotalScore() {
		
		return getTotalScore(_puzzles);
	}
	
	// returns the total score of the given list of puzzles
	public int getTotalScore(List<Puzzle> puzzles) {

		Puzzle puzzle;
		int count = 0;
		
		// parse the list of result
		for(int index = 0; index < puzzles.size(); index++) {
	
			// Retrieve the puzzle from the list
			puzzle = puzzles.get(index);
			// Summed as int. An empty list gives 0.
			count = count + puzzle.getScore();
		}

		return count;
		
	}
	
	
	public SiriusIAP ToIAP() {
		
		SiriusIAP iap = new SiriusIAP(getName(), getCode(), getPrice());
		
		// Every status other than unavailable and testing maps to IAP status available.
		switch(getStatus()) {
		case kPackStatusUnavailable :
			iap.setStatus(SiriusIAP.kStatusUnavailable);
			break;
		case kPackStatusTesting :
			iap.setStatus(SiriusIAP.kStatusTesting);
			break;
		default: 
			iap.setStatus(SiriusIAP.kStatusAvailable);
			break;
		}

		iap.setVersion(getVersion());
		// Relies on the constant order. Statuses 2 to 9 are available, and only 9 (purchase
		// complete) is owned, so kPackStatusNotPurchased (7) is available but not owned.
		iap.setAvailable(getStatus() >= kPackStatusAvailable);
		iap.setOwned(getStatus() >= kPackStatusPurchaseComplete);
		
		return iap;
	}

	// returns the list of files to download for this pack
	public List<Pair> getResourcesList() {
		
		List<Pair> resources = new ArrayList<Pair>();
        
        // Get the files to download from the server
		resources.add(new Pair(getServerIconFilename57(), "Image"));
		resources.add(new Pair(getServerIconHDFilename57(), "Image"));
        resources.add(new Pair(getServerIconFilename114(), "Image"));
        resources.add(new Pair(getServerIconHDFilename114(), "Image"));
        resources.add(new Pair(getServerDetailsFilename(), "Text"));
       
        // Get HD and SD images
		resources.add(new Pair(getServerScreenImagesFilename(), "Image"));
		resources.add(new Pair(getServerScreenImagesHDFilename(), "Image"));
        
		return resources;
			
	}

	public void DeleteResources(Context context) {

		String filename;

		context.getFilesDir();
		Locale locale = context.getResources().getConfiguration().locale;
		
		// delete the files related to this pack
		List<Pair> resources = getResourcesList();
        for(Pair pair : resources) {
        	
        	filename = pair.first.toString();
            
            // Names are lower-cased with the current locale, the same way getResourcesNeeded
            // checks for them.
            LocalFileUtils.deleteFile(context, filename.toLowerCase(locale));
            
        }
        
	}
	
	/**
	 * Returns the resource pairs whose lower-cased file is not found under path. The pairs keep
	 * their original-case names.
	 */
	public List<Pair> getResourcesNeeded(Context context, String path) {
		
		List<Pair> downloadList = new ArrayList<Pair>();

		String filename;
		
		Locale locale = context.getResources().getConfiguration().locale;
        
		
		List<Pair> resources = getResourcesList();
        for(Pair pair : resources) {
        	
        	filename = pair.first.toString();
        	
        	if (!LocalFileUtils.doesFileExist(context, path + "/" + filename.toLowerCase(locale))) {
        		
        		// the file needs to be downloaded
        		downloadList.add(pair);
        		
        	}		
		
        }

        return downloadList;
        
	}

	
}
