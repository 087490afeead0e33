/*
 * Defines the SQLite schema for the packs and puzzles tables and exposes the table and column
 * names as constants for code that reads and writes rows. SQLiteOpenHelper calls onCreate when the
 * database file is first created and calls onUpgrade when DATABASE_VERSION is higher than the
 * stored version. Both paths build the tables through onCreate, which first checks sqlite_master
 * so it runs CREATE only for tables that are not already present.
 */
package com.melvarel.zygolex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZygolexDBOpenHelper extends SQLiteOpenHelper {

    private static final String LOGTAG = "ZYGOLEX";
    private static final String DATABASE_NAME = "zygolex46.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which discards every stored pack
     * and puzzle.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_PACKS = "packs";
    public static final String PACKS_COLUMN_ID = "packId";
    public static final String PACKS_COLUMN_NAME = "name";
    public static final String PACKS_COLUMN_CODE = "code";
    public static final String PACKS_COLUMN_PUZZLECOUNT = "puzzleCount";
    public static final String PACKS_COLUMN_LEVEL = "level";
    public static final String PACKS_COLUMN_PRICE = "price";
    public static final String PACKS_COLUMN_STATUS = "status";
    public static final String PACKS_COLUMN_VERSION = "version";

    public static final String TABLE_PUZZLES = "puzzles";
    public static final String PUZZLES_COLUMN_ID = "puzzleId";
    public static final String PUZZLES_COLUMN_NUMBER = "number";
    public static final String PUZZLES_COLUMN_CLUES = "clues";
    public static final String PUZZLES_COLUMN_ANSWERS = "answers";
    public static final String PUZZLES_COLUMN_PACKCODE = "packCode";
    public static final String PUZZLES_COLUMN_LINKS = "links";
    public static final String PUZZLES_COLUMN_GUESSES = "guesses";
    public static final String PUZZLES_COLUMN_LINKORDER = "linkOrder";
    public static final String PUZZLES_COLUMN_LINKTYPES = "linkTypes";
    public static final String PUZZLES_COLUMN_GAMEMODE = "gameMode";
    public static final String PUZZLES_COLUMN_PLAYSTATE = "playState";
    public static final String PUZZLES_COLUMN_RATING = "rating";
    public static final String PUZZLES_COLUMN_SCORE = "score";
    public static final String PUZZLES_COLUMN_DURATION = "duration";
    public static final String PUZZLES_COLUMN_STARTTIME = "startTime";

    //	Create tables
    private static final String TABLE_PACKS_CREATE       = "CREATE TABLE " + TABLE_PACKS + " (" + PACKS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PACKS_COLUMN_NAME + " TEXT, " + PACKS_COLUMN_CODE + " TEXT, " + PACKS_COLUMN_PUZZLECOUNT + " NUMERIC, " + PACKS_COLUMN_LEVEL + " NUMERIC, " + PACKS_COLUMN_PRICE + " TEXT, " + PACKS_COLUMN_STATUS + " NUMERIC, " + PACKS_COLUMN_VERSION + " NUMERIC )";
    /**
     * Puzzle progress (guesses, link order, link types, mode, state, rating, score, duration,
     * start time) lives in the same row as the puzzle content, and the pack is linked by code text
     * rather than by packId.
     */
    private static final String TABLE_PUZZLES_CREATE       = "CREATE TABLE " + TABLE_PUZZLES + " (" + PUZZLES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PUZZLES_COLUMN_NUMBER + " TEXT, " + PUZZLES_COLUMN_CLUES + " TEXT, " + PUZZLES_COLUMN_ANSWERS + " TEXT, " + PUZZLES_COLUMN_LINKS + " TEXT, "
            + PUZZLES_COLUMN_GUESSES + " TEXT, " + PUZZLES_COLUMN_LINKORDER + " TEXT, " + PUZZLES_COLUMN_LINKTYPES + " TEXT, " + PUZZLES_COLUMN_PACKCODE + " TEXT, " + PUZZLES_COLUMN_GAMEMODE + " NUMERIC, " + PUZZLES_COLUMN_PLAYSTATE + " NUMERIC, " +
            PUZZLES_COLUMN_RATING + " NUMERIC, " + PUZZLES_COLUMN_SCORE + " NUMERIC, " + PUZZLES_COLUMN_DURATION + " NUMERIC, " + PUZZLES_COLUMN_STARTTIME + " NUMERIC )";


    /**
     * No cursor factory is passed, so the default cursors are used.
     */
    public ZygolexDBOpenHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * CREATE TABLE fails with an SQLiteException if the table exists, so each statement is guarded
     * by a lookup.
     */
    @Override
  	public void onCreate(SQLiteDatabase database) {
        // Create the table(s)
        if (!doesTableExist(database, TABLE_PACKS)) {
            database.execSQL(TABLE_PACKS_CREATE);
        }

        if (!doesTableExist(database, TABLE_PUZZLES)) {
            database.execSQL(TABLE_PUZZLES_CREATE);
        }
    }

    /**
     * Drops puzzles and then packs, then rebuilds both empty tables; no rows are migrated.
     */
    @Override
  	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PUZZLES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PACKS);
        onCreate(database);
  	}

    private boolean doesTableExist(SQLiteDatabase db, String tableName) {
        // The name is concatenated into the SQL and matched by tbl_name, so rows for indexes on
        // that table also count as a match; DISTINCT collapses them.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            // The cursor is closed on both the found and not-found paths before returning.
            cursor.close();
        }
        return false;
    }
}
