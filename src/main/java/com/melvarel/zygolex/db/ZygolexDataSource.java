/*
 * Persists puzzles and packs in an SQLite database reached through ZygolexDBOpenHelper, mapping
 * each cursor row to a Puzzle or Pack by column name and each object back to ContentValues. open()
 * must run before any other method, because every query and write goes through the _database
 * handle it sets. The store methods upsert: they read the whole table, match on puzzle number or
 * pack code, then update or insert. The IAP methods reconcile stored pack statuses against
 * SiriusIAP lists and write changed packs back through storePack. The import methods seed packs
 * and puzzles from JSON assets and copy matching asset files into the cache.
 */
package com.melvarel.zygolex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.melvarel.lib.LocalFileUtils;
import com.melvarel.lib.SiriusGamePlay;
import com.melvarel.lib.SiriusIAP;
import com.melvarel.zygolex.datamodel.DataModelHelper;
import com.melvarel.zygolex.datamodel.Pack;
import com.melvarel.zygolex.datamodel.Puzzle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ZygolexDataSource {

    /**
     * Log tag used by the import methods when listing the asset root fails; it is public, so other
     * classes can share it.
     */
    public final static String LOGTAG = "ZYGOLEX";

    /**
     * Stays null until open() runs, so any query or write before that throws a
     * NullPointerException; all methods share this one handle.
     */
    SQLiteDatabase _database;
    /**
     * Built in the constructor; it owns the connection that open() fetches and close() closes.
     */
    SQLiteOpenHelper _dbhelper;

    /**
     * Projection for every pack query; cursorToPack reads each column by name, so a column it
     * reads must be listed here or getColumnIndex returns -1.
     */
    private static final String[] allPackColumns = {
            "packId",
            "name",
            "code",
            "level",
            "price",
            "status",
            "puzzleCount",
            "version"
    };

    /**
     * Projection for every puzzle query; every column cursorToPuzzle reads must appear here, in
     * any order, since lookup is by name.
     */
    private static final String[] allPuzzleColumns = {
            "puzzleId",
            "number",
            "startTime",
            "clues",
            "answers",
            "links",
            "guesses",
            "packCode",
            "linkOrder",
            "linkTypes",
            "gameMode",
            "playState",
            "rating",
            "score",
            "duration"
    };

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public ZygolexDataSource(Context context) {
        _dbhelper = new ZygolexDBOpenHelper(context);
    }

    public void open() {
        // getWritableDatabase opens the file and lets the helper create or upgrade the schema
        // first if needed; it throws SQLiteException when the database cannot be opened for
        // writing.
        _database = _dbhelper.getWritableDatabase();
    }

    public void close() {
        // Closes the helper's database; _database still points at it afterwards, so open() must be
        // called again before further use.
        _dbhelper.close();
    }

    // Puzzles

    public Puzzle createPuzzle(Puzzle aPuzzle) {

        // No puzzleId is put, so the id comes from the insert itself rather than from aPuzzle.
        ContentValues values = new ContentValues();

        values.put("number", aPuzzle.getNumber());
        values.put("clues", aPuzzle.getClues());
        values.put("answers", aPuzzle.getAnswers());
        values.put("links", aPuzzle.getLinks());
        values.put("guesses", aPuzzle.getGuesses());
        values.put("packCode", aPuzzle.getPackCode());
        values.put("linkOrder", aPuzzle.getLinkOrder());
        values.put("linkTypes", aPuzzle.getLinkTypes());

        values.put("gameMode", aPuzzle.getGameMode());
        values.put("playState", aPuzzle.getPlayState());
        values.put("rating", aPuzzle.getRating());
        values.put("score", aPuzzle.getScore());
        values.put("startTime", aPuzzle.getStartTime());
        values.put("duration", aPuzzle.getDuration());

        // insert returns the new row id, or -1 on failure, and that value becomes the puzzle's id
        // either way; the caller's object is mutated and returned, not copied.
        long insertid = _database.insert("puzzles", null, values);
        aPuzzle.setId(insertid);

        return aPuzzle;
    }

    public void updatePuzzle(Puzzle aPuzzle) {

        // Writes every field except the id, which instead selects the row; aPuzzle must already
        // carry its stored puzzleId, set by createPuzzle or a find, or no row changes.
        ContentValues values = new ContentValues();

        values.put("number", aPuzzle.getNumber());
        values.put("clues", aPuzzle.getClues());
        values.put("answers", aPuzzle.getAnswers());
        values.put("packCode", aPuzzle.getPackCode());
        values.put("links", aPuzzle.getLinks());
        values.put("guesses", aPuzzle.getGuesses());
        values.put("linkOrder", aPuzzle.getLinkOrder());
        values.put("linkTypes", aPuzzle.getLinkTypes());
        values.put("gameMode", aPuzzle.getGameMode());
        values.put("startTime", aPuzzle.getStartTime());
        values.put("playState", aPuzzle.getPlayState());
        values.put("rating", aPuzzle.getRating());
        values.put("score", aPuzzle.getScore());
        values.put("duration", aPuzzle.getDuration());

        // The returned row count is ignored, so an id that matches no row leaves the table
        // unchanged without any signal.
        _database.update("puzzles", values,
                "puzzleId = " + aPuzzle.getId(),
                null);

    }

    /**
     * Wraps the single puzzle so it reuses the number-matching upsert in storePuzzles, which reads
     * the whole table on each call.
     */
    public void storePuzzle(Puzzle aPuzzle) {
        List<Puzzle> tmpList = new ArrayList<Puzzle>();
        tmpList.add(aPuzzle);
        storePuzzles(tmpList);
    }

    /**
     * The table is read once before the loop, so puzzles created earlier in the same call are not
     * in myPuzzleList, and two list entries with the same new number are both inserted. A matched
     * puzzle is updated by its own id, not the matched row's, so it must carry the stored id for
     * the update to land.
     */
    public void storePuzzles(List<Puzzle> aList) {
        // Go through the puzzle list and update an existing puzzle if it has the same puzzle number,
        // create a new entry if not

        List<Puzzle> myPuzzleList = findAllPuzzles();
        boolean bFound;

        for (int i = 0; i < aList.size(); i++) {
            Puzzle currPuzzle = aList.get(i);
            bFound = false;
            for (int j = 0; j < myPuzzleList.size(); j++) {
                Puzzle existingPuzzle = myPuzzleList.get(j);
                // Matching is exact, case-sensitive string equality on the number; a stored puzzle
                // with a null number throws here.
                if (existingPuzzle.getNumber().equals(currPuzzle.getNumber())) {
                    updatePuzzle(currPuzzle);
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                createPuzzle(currPuzzle);
            }
        }
    }

    public List<Puzzle> findAllPuzzles() {

        // No ORDER BY is given, so rows come back in whatever order SQLite returns them, and the
        // 1-based indexes set in cursorToPuzzleList follow that order.
        Cursor myCursor = _database.query(
                "puzzles",
                allPuzzleColumns, null, null, null, null, null);

        List<Puzzle> puzzles = cursorToPuzzleList(myCursor);
        myCursor.close();

        return puzzles;

    }

    public List<Puzzle> findPuzzlesForPack(String aPackCode) {

        // The code is bound as an argument; String.valueOf turns a null code into the text "null",
        // which matches only rows whose packCode is literally that string.
        Cursor myCursor = _database.query(
                "puzzles",
                allPuzzleColumns,
                "packCode = ?",
                new String[]{String.valueOf(aPackCode)}, null, null, null );

        List<Puzzle> puzzles = cursorToPuzzleList(myCursor);
        myCursor.close();

        return puzzles;

    }

    public Puzzle findPuzzle(long aPuzzleID) {

        // Returns the first matching row's puzzle, or null when no row has this id.
        Cursor myCursor = _database.query("puzzles",
                allPuzzleColumns,
                "puzzleId = " + aPuzzleID,
                null, null, null, null);

        Puzzle myPuzzle = null;
        if (myCursor.getCount() > 0) {
            // A fresh cursor sits before the first row, so this moveToNext is needed before
            // cursorToPuzzle can read columns.
            myCursor.moveToNext();
            myPuzzle = cursorToPuzzle(myCursor);
        }
        myCursor.close();

        return myPuzzle;

    }

    public Puzzle findPuzzleByNumber(String aPuzzleNumber) {

        // If several rows share the number, only the first one returned is used; no match gives
        // null.
        Cursor myCursor = _database.query("puzzles",
                allPuzzleColumns,
                "number = ?",
                new String[]{String.valueOf(aPuzzleNumber)}, null, null, null);

        Puzzle myPuzzle = null;
        if (myCursor.getCount() > 0) {
            myCursor.moveToNext();
            myPuzzle = cursorToPuzzle(myCursor);
        }
        myCursor.close();

        return myPuzzle;

    }

    public List<Puzzle> findFiltered(String aWhereClause, String aSortBy) {

        // aWhereClause is passed as raw SQL with no bound arguments, so any values must already be
        // written into it; a null clause returns every puzzle and a null aSortBy leaves the order
        // unspecified. For example, ("packCode = 'A1'", "number") returns that pack's puzzles
        // ordered by number.
        Cursor myCursor = _database.query(
                "puzzles",
                allPuzzleColumns,
                aWhereClause,
                null, null, null,
                aSortBy);

        List<Puzzle> puzzles = cursorToPuzzleList(myCursor);
        myCursor.close();

        return puzzles;

    }

    /**
     * The cursor must already be positioned on a row; the count check only turns an empty cursor
     * into a null result and does not guard the position.
     */
    private Puzzle cursorToPuzzle(Cursor aCursor) {

        Puzzle myPuzzle = null;

        if (aCursor.getCount() > 0) {
            myPuzzle = new Puzzle();

            myPuzzle.setId(aCursor.getLong(aCursor.getColumnIndex("puzzleId")));
            myPuzzle.setNumber(aCursor.getString(aCursor.getColumnIndex("number")));
            myPuzzle.setClues(aCursor.getString(aCursor.getColumnIndex("clues")));
            myPuzzle.setAnswers(aCursor.getString(aCursor.getColumnIndex("answers")));
            myPuzzle.setPackCode(aCursor.getString(aCursor.getColumnIndex("packCode")));
            myPuzzle.setLinks(aCursor.getString(aCursor.getColumnIndex("links")));
            myPuzzle.setGuesses(aCursor.getString(aCursor.getColumnIndex("guesses")));
            myPuzzle.setLinkOrder(aCursor.getString(aCursor.getColumnIndex("linkOrder")));
            myPuzzle.setLinkTypes(aCursor.getString(aCursor.getColumnIndex("linkTypes")));
            myPuzzle.setGameMode(aCursor.getInt(aCursor.getColumnIndex("gameMode")));
            myPuzzle.setPlayState(aCursor.getInt(aCursor.getColumnIndex("playState")));
            myPuzzle.setRating(aCursor.getInt(aCursor.getColumnIndex("rating")));
            myPuzzle.setScore(aCursor.getInt(aCursor.getColumnIndex("score")));
            myPuzzle.setStartTime(aCursor.getLong(aCursor.getColumnIndex("startTime")));
            myPuzzle.setDuration(aCursor.getInt(aCursor.getColumnIndex("duration")));

        }

        return myPuzzle;

    }

    /**
     * Each puzzle gets a 1-based index in cursor order, so three rows come back with indexes 1, 2
     * and 3; the index is positional and not stored, so the same puzzle can get different indexes
     * from different queries.
     */
    private List<Puzzle> cursorToPuzzleList(Cursor aCursor) {

        List<Puzzle> resultList = new ArrayList<Puzzle>();

        if (aCursor.getCount() > 0) {
            int idx = 1;

            while (aCursor.moveToNext()) {
                Puzzle myPuzzle = cursorToPuzzle(aCursor);
                myPuzzle.setIndex(idx);
                idx++;
                resultList.add(myPuzzle);
            }
        }
        return resultList;
    }

    // packs

    public Pack createPack(Pack aPack) {
        // As with puzzles, no packId is written; the id comes back from insert, -1 if it failed.
        ContentValues values = new ContentValues();

        values.put("code", aPack.getCode());
        values.put("name", aPack.getName());
        values.put("version", aPack.getVersion());
        values.put("level", aPack.getLevel());
        values.put("price", aPack.getPrice());
        values.put("puzzleCount", aPack.getPuzzleCount());
        values.put("status", aPack.getStatus());

        long insertid = _database.insert("packs", null, values);

        aPack.setId(insertid);

        return aPack;
    }

    /**
     * Rows are selected by code rather than by packId, so every row with this code is overwritten
     * and the count of changed rows is returned, 0 when the code is not stored.
     */
    public int updatePack(Pack aPack) {
        ContentValues values = new ContentValues();

        values.put("code", aPack.getCode());
        values.put("name", aPack.getName());
        values.put("version", aPack.getVersion());
        values.put("level", aPack.getLevel());
        values.put("price", aPack.getPrice());
        values.put("puzzleCount", aPack.getPuzzleCount());
        values.put("status", aPack.getStatus());

        int updatedRows = _database.update("packs",
                values,
                "code = ?",
                new String[]{String.valueOf(aPack.getCode())});

        return updatedRows;
    }

    public List<Pack> findAllPacks() {

        // Packs come back sorted by level ascending, and the store and IAP methods iterate in that
        // order.
        Cursor myCursor = _database.query("packs",
                allPackColumns,
                null,
                null, null, null,
                "level");

        List<Pack> packs = cursorToPackList(myCursor);
        myCursor.close();

        return packs;

    }

    /**
     * Collects just the codes, in the same level order as findAllPacks.
     */
    public ArrayList<String> findAllPackCodes() {

        List<Pack> packs = findAllPacks();

        ArrayList<String> packCodes = new ArrayList<String>() ;

        Pack pack;
        for (int j = 0; j < packs.size(); j++) {
            pack = packs.get(j);
            packCodes.add(pack.getCode());
        }

        return packCodes;

    }

    public List<Pack> findPacksWithStatus(int aPackStatus) {

        // The status is written straight into the clause as an integer; results are ordered by
        // level.
        Cursor myCursor = _database.query(
                "packs",
                allPackColumns,
                "status = " + aPackStatus,
                null, null, null,
                "level");

        List<Pack> packs = cursorToPackList(myCursor);
        myCursor.close();

        return packs;

    }

    public Pack findPack(String aPackCode) {

        // Returns the first pack with this code or null; a null code is bound as the text "null".
        Cursor myCursor = _database.query(
                "packs",
                allPackColumns,
                "code = ?",
                new String[]{String.valueOf(aPackCode)}, null, null,
                null);

        Pack retPack = null;
        if (myCursor.getCount() > 0) {
            myCursor.moveToNext();
            retPack = cursorToPack(myCursor);
        }
        myCursor.close();

        return retPack;

    }

    public Pack findPack(long aPackID) {

        // Looks up by row id instead of code; returns null when no row has it.
        Cursor myCursor = _database.query(
                "packs",
                allPackColumns,
                "packId = " + aPackID,
                null, null, null,
                null);

        Pack retPack = null;
        if (myCursor.getCount() > 0) {
            myCursor.moveToNext();
            retPack = cursorToPack(myCursor);
        }
        myCursor.close();

        return retPack;
    }

    /**
     * Unlike storePacks, this rereads the table on every call, so repeated calls with the same new
     * code insert once and then update. The returned pack has a fresh id after an insert; after an
     * update it keeps whatever id it arrived with, since updatePack matches on code.
     */
    public Pack storePack(Pack aPack) {
        // Check to see if a pack already exists with the same pack code
        // and if it does, then update the existing pack with this one

        boolean bFound = false;
        List<Pack> myPackList = findAllPacks();
        for (int j=0; j < myPackList.size(); j++) {
            Pack existingPack = myPackList.get(j);
            if (existingPack.getCode().equals(aPack.getCode())) {
                updatePack(aPack);
                bFound = true;
                break;
            }
        }
        if (!bFound) {
            aPack = createPack(aPack);
        }

        return aPack;
    }

    /**
     * The table is read once, so two entries with the same new code in aList both reach
     * createPack; a stored pack with a null code throws in equals.
     */
    public void storePacks(List<Pack> aList) {
        // Go through the pack list and update an existing pack if it has the same pack code,
        // create a new entry if not

        List<Pack> myPackList = findAllPacks();
        Pack currPack;
        boolean bFound;

        for (int i = 0; i < aList.size(); i++) {
            currPack = aList.get(i);
            bFound = false;
            for (int j=0; j < myPackList.size(); j++) {
                Pack existingPack = myPackList.get(j);
                if (existingPack.getCode().equals(currPack.getCode())) {
                    updatePack(currPack);
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                createPack(currPack);
            }
        }
    }

    /**
     * Returns one game play per stored puzzle whose number is in aPuzzles and whose play state is
     * above kPlayStateNone, in table order; the full table is read even when the set turns out to
     * be empty.
     */
    public List<SiriusGamePlay> GetPuzzleGamePlays(Set<String> aPuzzles) {

        List<SiriusGamePlay> gamePlays = new ArrayList<SiriusGamePlay>();
        List<Puzzle> myPuzzleList = findAllPuzzles();

        if (aPuzzles.size() == 0) {
            // no puzzles requested, so just return
            return gamePlays;
        }

        for (Puzzle currPuzzle : myPuzzleList) {
            if (aPuzzles.contains(currPuzzle.getNumber())) {
                // skip puzzles whose play state is not above 0
                if (currPuzzle.getPlayState() > Puzzle.kPlayStateNone) {
                    gamePlays.add(currPuzzle.ToGamePlay());
                }
            }
        }
        return gamePlays;
    }

    /**
     * Same contract as cursorToPuzzle: positioned cursor in, null for an empty cursor.
     */
    private Pack cursorToPack(Cursor aCursor) {

        Pack myPack = null;

        if (aCursor.getCount() > 0) {
            myPack = new Pack();

            myPack.setId(aCursor.getLong(aCursor.getColumnIndex("packId")));
            myPack.setName(aCursor.getString(aCursor.getColumnIndex("name")));
            myPack.setCode(aCursor.getString(aCursor.getColumnIndex("code")));
            myPack.setStatus(aCursor.getInt(aCursor.getColumnIndex("status")));
            myPack.setPuzzleCount(aCursor.getInt(aCursor.getColumnIndex("puzzleCount")));
            myPack.setVersion(aCursor.getInt(aCursor.getColumnIndex("version")));
            myPack.setLevel(aCursor.getInt(aCursor.getColumnIndex("level")));
            myPack.setPrice(aCursor.getString(aCursor.getColumnIndex("price")));

        }

        return myPack;

    }

    /**
     * Unlike cursorToPuzzleList, no index is set on the packs; order follows the query's level
     * sort.
     */
    private List<Pack> cursorToPackList(Cursor aCursor) {

        List<Pack> resultList = new ArrayList<Pack>();

        if (aCursor.getCount() > 0) {
            while (aCursor.moveToNext()) {
                Pack myPack = cursorToPack(aCursor);
                resultList.add(myPack);
            }
        }
        return resultList;
    }

    public List<SiriusIAP> processIAPPostQueryStore(Context aContext, List<SiriusIAP> aIAPList) {
        // Keeps the default of not forcing restores for packs already marked purchase-complete.
        return processIAPPostQueryStore(aContext, aIAPList, false);
    }

    public List<SiriusIAP> processIAPPostQueryStore(Context aContext,
                                                    List<SiriusIAP> aIAPList,
                                                    boolean aInstallAll) {

        // Each stored pack is paired with every IAP whose code matches; both the packs and the IAP
        // objects are mutated, and the same IAP list is returned with its restore flags set. A
        // pack whose code appears on two IAPs is processed twice.
        List<Pack> myPackList = findAllPacks();
        for (Pack myPack : myPackList) {
            for (SiriusIAP myIAP : aIAPList) {
                if (myIAP.getCode().contentEquals(myPack.getCode())) {

                    // mark owned packs for restore unless already at status 9 (or restore is forced)
                    if (myIAP.isOwned()) {
                        // Owned packs are flagged for restore unless already purchase-complete,
                        // and aInstallAll flags those too.
                        if ((myPack.getStatus() != Pack.kPackStatusPurchaseComplete) || (aInstallAll)) {
                            myIAP.setShouldRestore(true);
                        }
                    }
                    else {
                        // free packs with status 8 or above drop back to status 2
                        if ((myPack.getPrice().contains("0.00")) && (myPack.getStatus() >= Pack.kPackStatusPurchaseIncomplete)) {
                            // The free test just above reads the stored price, because the price
                            // is only replaced from the IAP below.
                            myPack.setStatus(Pack.kPackStatusAvailable);
                        }
                    }

                    // Overwrites the stored price with the store's price, then asks the pack which
                    // resources it needs under the app's files directory.
                    myPack.setPrice(myIAP.getPrice());
                    myPack.getResourcesNeeded(aContext, aContext.getFilesDir().getPath());

                    // Statuses not listed keep their value. Trace: a free, not-owned pack stored
                    // as purchase-incomplete drops to kPackStatusAvailable above, then hits the
                    // Available case here and becomes kPackStatusNotPurchased if the IAP is
                    // available, or kPackStatusUnavailable if not; an owned Available pack stays
                    // Available.
                    switch (myPack.getStatus()) {
                        case Pack.kPackStatusUnavailable:
                            if (!myIAP.isOwned()) {
                                myPack.setStatus(Pack.kPackStatusUnavailable);
                            }
                            break;
                        case Pack.kPackStatusTesting:
                            myPack.setStatus(Pack.kPackStatusUnavailable);
                            break;
                        case Pack.kPackStatusAvailable:
                            if (!myIAP.isOwned()) {
                                if (myIAP.isAvailable()) {
                                    myPack.setStatus(Pack.kPackStatusNotPurchased);
                                }
                                else {
                                    myPack.setStatus(Pack.kPackStatusUnavailable);
                                }
                            }
                            break;
                    }
                    // The pack came from findAllPacks, so storePack finds its code and updates the
                    // existing row.
                    storePack(myPack);
                }
            }
        }
        return aIAPList;
    }

    /**
     * Merges the packs built from the IAP list into the stored packs.
     *
     * @return the packs built from the IAP list
     */
    public List<Pack> processIAPPostAppServer(Context aContext, List<SiriusIAP> aIAPList) {

        // The snapshot myPackList is taken before the first loop writes anything, so the second
        // loop judges stored packs by their earlier statuses, and packs inserted in the first loop
        // are not revisited there.
        List<Pack> myRetList;

        myRetList = DataModelHelper.IAPsToPacks(aIAPList);
        List<Pack> myPackList = findAllPacks();
        boolean bIsNew;

        for (Pack currIAPPack : myRetList) {
            bIsNew = true;
            for (Pack currExistingPack : myPackList) {
                // On a status mismatch the incoming status is overridden: Unavailable and Testing
                // become Unavailable, and anything else takes the stored status. For example,
                // stored purchase-complete against incoming Available keeps purchase-complete,
                // while stored Available against incoming Testing becomes Unavailable; the stored
                // id and name are kept too.
                if (currExistingPack.getCode().equals(currIAPPack.getCode())) {
                    bIsNew = false;
                    if (currExistingPack.getStatus() != currIAPPack.getStatus()) {
                        switch (currIAPPack.getStatus()) {
                            case Pack.kPackStatusUnavailable:
                                currIAPPack.setStatus(Pack.kPackStatusUnavailable);
                                break;
                            case Pack.kPackStatusTesting:
                                currIAPPack.setStatus(Pack.kPackStatusUnavailable);
                                break;
                            default:
                                currIAPPack.setStatus(currExistingPack.getStatus());
                                break;
                        }
                       currIAPPack.setId(currExistingPack.getId());
                        // keep the stored pack name
                        currIAPPack.setName(currExistingPack.getName());
                        this.storePack(currIAPPack);
                    }
                    else if (currExistingPack.getVersion() < currIAPPack.getVersion()) {
                        // With equal statuses, only a higher incoming version writes anything:
                        // resources are deleted through the incoming pack and a purchase-complete
                        // pack drops to purchase-incomplete, and this branch keeps the incoming
                        // name. Equal status with the same or lower version leaves the row
                        // untouched.
                        currIAPPack.setId(currExistingPack.getId());
                        currIAPPack.DeleteResources(aContext);
                        if (currExistingPack.getStatus() == Pack.kPackStatusPurchaseComplete) {
                            currIAPPack.setStatus(Pack.kPackStatusPurchaseIncomplete);
                        }
                        this.storePack(currIAPPack);
                    }

                    break;
                }
            }

            if (bIsNew) {
                // No stored pack had this code, so storePack inserts it.
                this.storePack(currIAPPack);
            }
        }

        boolean bFound;
        // Stored packs missing from the IAP list become Unavailable, except purchase-complete
        // ones, which keep their status.
        for (Pack currExistingPack : myPackList) {
            bFound = false;
            for (Pack currIAPPack : myRetList) {
                if (currIAPPack.getCode().equals(currExistingPack.getCode())) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) {
                // the pack was not in the IAP list:
                // set the status to 0 unless status = 9
                if (currExistingPack.getStatus() != Pack.kPackStatusPurchaseComplete) {
                    currExistingPack.setStatus(Pack.kPackStatusUnavailable);
                    this.storePack(currExistingPack);
                }
            }
        }

        // The returned packs carry the adjusted statuses and any ids copied from stored rows; new
        // ones carry ids from insert.
        return myRetList;
    }

    public void importPackDataFromFile(Context aContext, int aResourceID) {

        // Seeding runs only while the packs table is empty, so after the first successful import
        // later calls change nothing.
        List<Pack> existingPacks = findAllPacks();
        Locale locale = aContext.getResources().getConfiguration().locale;
        List<String> filenameList = new ArrayList<String>();
        AssetManager assets = aContext.getAssets();
        try {
            // On an IOException the name list stays empty, so no files are copied but the packs
            // are still stored.
            filenameList = Arrays.asList(assets.list(""));
        } catch (IOException e) {
            Log.e(LOGTAG, e.getMessage());
        }

        if ( existingPacks.size() == 0) {
            String myRawParseString = LocalFileUtils.loadJSONFromAssets(aContext, aResourceID);

            if (myRawParseString != null) {
                List<SiriusIAP> myIAPList = SiriusIAP.IAPsFromJSON(myRawParseString);
                List<Pack> myPacks = DataModelHelper.IAPsToPacks(myIAPList);

                for (Pack currPack : myPacks) {
                    List<Pair> myFileList = currPack.getResourcesList();
                    for (Pair currFile : myFileList) {
                        // The first element of each pair is taken as the file name and lowercased
                        // with the device locale before matching the root asset names, so
                        // "Icon.PNG" is copied only if an asset named "icon.png" exists.
                        String filename = currFile.first.toString().toLowerCase(locale);
                        if (filenameList.contains(filename)) {
                            LocalFileUtils.copyAssetToCache(aContext, filename);
                        }
                    }
                    // Every seeded pack starts as not purchased whatever status the JSON gave;
                    // storePack rereads the table each time, so a code repeated in the JSON
                    // updates the row inserted moments earlier.
                    currPack.setStatus(Pack.kPackStatusNotPurchased);
                    storePack(currPack);
                }
            }
        }
    }

    /**
     * Installs one pack from a JSON asset: files present in the asset root are copied to the
     * cache, puzzles are upserted by number, and the pack is stored as purchase-complete.
     */
    public void importPackFromFile(Context aContext, int aResourceID, boolean aInstallAll) {

        Locale locale = aContext.getResources().getConfiguration().locale;
        List<String> filenameList = new ArrayList<String>();
        AssetManager assets = aContext.getAssets();
        try {
            filenameList = Arrays.asList(assets.list(""));
        } catch (IOException e) {
            Log.e(LOGTAG, e.getMessage());
        }

        // A null string means the asset could not be loaded and nothing is done; a null parse
        // result likewise does nothing.
        String myRawParseString = LocalFileUtils.loadJSONFromAssets(aContext, aResourceID);

        if (myRawParseString != null) {
            Pack myPack = DataModelHelper.parsePackJSON(myRawParseString);
            if (myPack != null) {
                List<Puzzle> existingPuzzles = findPuzzlesForPack(myPack.getCode());
                // The install runs only when no puzzles are stored for this pack code, or when
                // aInstallAll forces it; a pack with 40 stored puzzles and aInstallAll false is
                // left untouched, status included. Each file name getter must return non-null,
                // since its result is lowercased before the check.
                if ((existingPuzzles.size() == 0) || (aInstallAll)) {
                    // Copy the pack's resources found in the assets to the cache
                    if (filenameList.contains(myPack.getIconFilename57().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getIconFilename57().toLowerCase(locale));
                    }
                    if (filenameList.contains(myPack.getIconFilename114().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getIconFilename114().toLowerCase(locale));
                    }
                    if (filenameList.contains(myPack.getIconHDFilename57().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getIconHDFilename57().toLowerCase(locale));
                    }
                    if (filenameList.contains(myPack.getIconHDFilename114().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getIconHDFilename114().toLowerCase(locale));
                    }
                    if (filenameList.contains(myPack.getDetailsFilename().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getDetailsFilename().toLowerCase(locale));
                    }
                    if (filenameList.contains(myPack.getScreenImagesFilename().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getScreenImagesFilename().toLowerCase(locale));
                    }
                    if (filenameList.contains(myPack.getScreenImagesHDFilename().toLowerCase(locale))) {
                        LocalFileUtils.copyAssetToCache(aContext, myPack.getScreenImagesHDFilename().toLowerCase(locale));
                    }

                    // Puzzles are stored before the pack is marked purchase-complete, so an
                    // exception while storing them leaves the pack status unchanged.
                    storePuzzles(myPack.getPuzzles());
                    myPack.setStatus(Pack.kPackStatusPurchaseComplete);
                    storePack(myPack);

                }
            }
        }
    }
}
