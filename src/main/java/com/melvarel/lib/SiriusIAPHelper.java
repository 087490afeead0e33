/*
 * Keeps three values in the private "SiriusIAP" preferences file: the set of owned product codes,
 * a set of game-play numbers and a device UID. Each save method first reads the values it is not
 * replacing, then clears the editor and writes all three back, so these three keys are the only
 * ones that survive a save. The filter methods keep SiriusIAP items based on the stored owned
 * codes or on each item's own owned flag.
 */
package com.melvarel.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SiriusIAPHelper 
{
	public static final String kSiriusIAPsOwned = "IAPsOwned";
	public static final String kSiriusIAPPrefs = "SiriusIAP";
	public static final String kSiriusGamePlays = "GamePlaysLog";
	public static final String kSiriusIAPsList = "IAPsList";
	public static final String kSiriusIAPsPayload = "IAPsPayload";

	public static final String kSharedPrefUID = "deviceUID";

	public static final String LOGTAG = "ZYGOLEX";
	
	/**
	 * Replaces the stored owned set with the codes of IAPsToLog rather than merging with it. An
	 * empty list stores an empty set, while a null list throws inside the try, is logged, and
	 * leaves the preferences unchanged.
	 */
	public static void RecordIAPsOwned(Context context, List<SiriusIAP> IAPsToLog)
	{
		try
		{
			Set<String> IAPsOwned = new HashSet<String>();
			for(SiriusIAP IAP: IAPsToLog)
				IAPsOwned.add(IAP.getCode());
			SiriusIAPHelper.SaveIAPsOwned(context, IAPsOwned);
		}catch(Exception ex)
		{
			Log.e(LOGTAG, "Error in RecordPurchasesLogged " + ex.getMessage());
		}
	}
	
	public static void LogGamePlay(Context context, String gameNumber)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
		// Copies the stored set, because a set returned by getStringSet must not be modified;
		// adding a number already present changes nothing.
		Set<String> gamePlays = new HashSet<String>(sharedPrefs.getStringSet(kSiriusGamePlays, new HashSet<String>()));
		gamePlays.add(gameNumber);
		
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		
		
		String sUID = sharedPrefs.getString(kSharedPrefUID, "");
		
		Set<String> IAPsOwned = sharedPrefs.getStringSet(kSiriusIAPsOwned, new HashSet<String>());
		
		// clear() is applied before the puts when committing, so every other key in the file is
		// erased while the three values put below are kept.
		sharedPrefsEditor.clear();
		
		sharedPrefsEditor.putStringSet(kSiriusIAPsOwned, IAPsOwned);
		sharedPrefsEditor.putStringSet(kSiriusGamePlays, gamePlays);
		sharedPrefsEditor.putString(kSharedPrefUID, sUID);
		
		// commit writes synchronously, and its boolean success result is ignored.
		sharedPrefsEditor.commit();
	}
	
	
	/**
	 * Keeps an item whose code is not in the stored owned set, or whose code is stored and whose
	 * shouldRestore is true. For example, stored {"a"} with items a (restore false), a (restore
	 * true) and b returns the second a and b. If an exception occurs, it is logged and the items
	 * kept so far are returned.
	 */
	public static List<SiriusIAP> RemoveIAPsAlreadyLogged(Context context, List<SiriusIAP> IAPs)
	{
		
		Set<String> IAPsLogged = null;
		SharedPreferences sharedPrefs;
		List<SiriusIAP> IAPsToReturn = new ArrayList<SiriusIAP>();
		try
		{
			sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
			IAPsLogged = sharedPrefs.getStringSet(kSiriusIAPsOwned, new HashSet<String>());
			
			for(SiriusIAP IAP: IAPs)
			{
				
				if (IAPsLogged.contains(IAP.getCode()))
				{
					if (IAP.shouldRestore())
						IAPsToReturn.add(IAP);
				} else
					IAPsToReturn.add(IAP);
				
			}
		}catch(Exception ex)
		{
			Log.e(LOGTAG, "Exception in RemoveIAPsAlreadyLogged " + ex.getMessage());
		}
		return IAPsToReturn;
	}
	
	/**
	 * Filters on each item's own isOwned flag alone; the Context and the stored preferences are
	 * not consulted.
	 */
	public static List<SiriusIAP> RemoveIAPsNotOwned(Context context, List<SiriusIAP> IAPs)
	{
		List<SiriusIAP> IAPsToReturn = new ArrayList<SiriusIAP>();
		try
		{
			
			for(SiriusIAP IAP: IAPs)
			{
				if (IAP.isOwned())
					IAPsToReturn.add(IAP);
			}
		}catch(Exception ex)
		{
			Log.e(LOGTAG, "Exception in RemoveIAPsAlreadyLogged " + ex.getMessage());
		}
		return IAPsToReturn;
	}

	
	/**
	 * Removes each given play's number from the stored log and saves what remains, so stored
	 * {"1","2","3"} with plays 1 and 3 becomes {"2"}. Numbers that are not stored are ignored.
	 */
	public static void RecordGamePlaysLogged(Context context, List<SiriusGamePlay>GamePlays)
	{
		try
		{
			SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
			Set<String>puzzlesPlayed = new HashSet<String>(sharedPrefs.getStringSet(kSiriusGamePlays, new HashSet<String>()));
	
			for(SiriusGamePlay GamePlayToStore : GamePlays)
			{
				if (puzzlesPlayed.contains(GamePlayToStore.getNumber()))
				{
					puzzlesPlayed.remove(GamePlayToStore.getNumber());
				}
			}
			SiriusIAPHelper.SaveGamePlays(context, puzzlesPlayed);
		}catch(Exception ex)
		{
			Log.e(LOGTAG, "Exception in RecordGamePlaysLogged  error: " + ex.getMessage());
		}
		
	}

	public static Set<String> GetGamePlays(Context context)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
		// Returns null when nothing has been stored yet, and callers must not modify the returned
		// set.
		Set<String> puzzlesPlayed = sharedPrefs.getStringSet(kSiriusGamePlays, null);
		return puzzlesPlayed;
	}
	
	public static void SaveGamePlays(Context context, Set<String>GamePlaysLog)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		
		// A missing UID is written back as "", which GetUID then returns just as if none had been
		// stored.
		String sUID = sharedPrefs.getString(kSharedPrefUID, "");
		
		Set<String> IAPsOwned = sharedPrefs.getStringSet(kSiriusIAPsOwned, new HashSet<String>());
		
		sharedPrefsEditor.clear();
		
		sharedPrefsEditor.putStringSet(kSiriusIAPsOwned, IAPsOwned);
		sharedPrefsEditor.putStringSet(kSiriusGamePlays, GamePlaysLog);
		sharedPrefsEditor.putString(kSharedPrefUID, sUID);
		
		
		
		sharedPrefsEditor.commit();
	}
	
	public static void SaveIAPsOwned(Context context, Set<String>IAPSOwned)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		
		String sUID = sharedPrefs.getString(kSharedPrefUID, "");
		
		Set<String> GamePlaysLog = sharedPrefs.getStringSet(kSiriusGamePlays, new HashSet<String>());
		
		//Clear Records
		sharedPrefsEditor.clear();
		
		sharedPrefsEditor.putStringSet(kSiriusIAPsOwned, IAPSOwned);
		sharedPrefsEditor.putStringSet(kSiriusGamePlays, GamePlaysLog);
		sharedPrefsEditor.putString(kSharedPrefUID, sUID);
		
		sharedPrefsEditor.commit();
	}
	
	public static void StoreUID(Context context, String UID)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
		
		// An empty UID leaves the stored one in place, and a null UID throws NullPointerException
		// from equals. Unlike the save methods, this write does not clear the other keys.
		if (!(UID.equals("")))
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			sharedPrefsEditor.putString(kSharedPrefUID, UID);
			sharedPrefsEditor.commit();
		}
	}
	
	public static String GetUID(Context context)
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(kSiriusIAPPrefs, Context.MODE_PRIVATE);
		String sUID = sharedPrefs.getString(kSharedPrefUID, "");
		return sUID;
	}
}
