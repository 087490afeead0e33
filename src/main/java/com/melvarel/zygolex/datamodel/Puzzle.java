/*
 * Holds one puzzle's stored text and play progress and turns it into display strings and a
 * SiriusGamePlay record. Setters fill the fields, and the derived getters read them later.
 * ToGamePlay, getGameDateTime and getGameModeIndicator read the numeric state directly.
 * getNumberforPack depends on _packCode and _index, and getLevel on _number, so each of those
 * fields must be set before its getter is called.
 */
package com.melvarel.zygolex.datamodel;

import android.util.Log;

import com.melvarel.lib.SiriusGamePlay;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Puzzle {

    private int _index;
    public void setIndex(int value) {_index=value;}
    /**
     * Widens the int field to long on return.
     */
    public long getIndex(){return _index;}

    private long _id;
    public void setId(long value) {_id=value;}
    public long getId(){return _id;}

    /**
     * Seconds, not milliseconds; getGameDateTime multiplies by 1000.
     */
    private long _startTime;
    public void setStartTime(long value) {_startTime=value;}
    public long getStartTime(){return _startTime;}

    private String _number;
    public String getNumber() {return _number;}
    public void setNumber(String value) {_number=value;}

    private String _clues;
    public String getClues() {return _clues;}
    public void setClues(String value) {_clues=value;}

    private String _answers;
    public String getAnswers() {return _answers;}
    public void setAnswers(String value) {_answers=value;}

    private String _packCode;
    public String getPackCode() {return _packCode;}
    public void setPackCode(String value) {_packCode=value;}

    private String _links;
    public String getLinks() {return _links;}
    public void setLinks(String value) {_links=value;}

    private String _guesses;
    public String getGuesses() {return _guesses;}
    public void setGuesses(String value) {_guesses=value;}

    private String _linkOrder;
    public String getLinkOrder() {return _linkOrder;}
    public void setLinkOrder(String value) {_linkOrder=value;}

    private String _linkTypes;
    public String getLinkTypes() {return _linkTypes;}
    public void setLinkTypes(String value) {_linkTypes=value;}

    private int _gameMode;
    public int getGameMode() {return _gameMode;}
    public void setGameMode(int value) {_gameMode=value;}

    private int _playState;
    public int getPlayState() {return _playState;}
    public void setPlayState(int value) {_playState=value;}

    private int _rating;
    public int getRating() {return _rating;}
    public void setRating(int value) {_rating=value;}

    private int _score;
    public int getScore() {return _score;}
    public void setScore(int value) {_score=value;}

    private int _duration;
    public int getDuration() {return _duration;}
    public void setDuration(int value) {_duration=value;}

    public static final int kPlayStateNone = 0;
    public static final int kPlayStatePlaying = 1;
    public static final int kPlayStateCompleted = 2;
    public static final int kPlayStateRePlaying = 3;

    public static final int kGameModeNone = 0;
    public static final int kGameModeNormal = 1;
    public static final int kGameModeExpert = 2;

    public Puzzle() {
        // Defaults are five comma-separated zero slots for link types and order, and 14 commas (15
        // empty slots) for guesses.
        _linkTypes ="0,0,0,0,0";
        _linkOrder ="0,0,0,0,0";
        _guesses =",,,,,,,,,,,,,,";
        _startTime = 0;
    }

    public SiriusGamePlay ToGamePlay() {

        // The puzzle number becomes the gameplay identifier; the remaining state goes into a JSON
        // object.
        SiriusGamePlay gplay = new SiriusGamePlay(getNumber());
        gplay.setPlayDate(getGameDateTime());
        gplay.setDuration(getDuration());
        gplay.setScore(getScore());
        try {
            JSONObject others= new JSONObject();
            others.put("GameMode", getGameMode());
            others.put("PlayState", getPlayState());
            // Hints are not tracked here, so 0 is always sent.
            others.put("HintsUsed", 0);
            others.put("Rating", getRating());
            others.put("LinkOrder", getLinkOrder());
            // The LinksGuessed key carries the linkTypes value.
            others.put("LinksGuessed", getLinkTypes());
            others.put("Guesses", getGuesses());
            // Reached only if every put succeeded; on a JSONException the gameplay is returned
            // with number, date, duration and score but no other data.
            gplay.setOtherData(others);
        }
        catch (JSONException ex){
            Log.d("ZYGOLEX", "JSONException in ToGamePlay" + ex.getMessage());
        }
        return gplay;
    }

    public String getGameDateTime() {
        // Converts seconds to the milliseconds Date expects and formats in the default time zone
        // and locale; a start time of 0 gives the epoch instant.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(getStartTime()*1000));
    }

    public String getNumberforPack() {
        String packnumber ="";

        // Splits on literal dots, since split takes a regex. For example, code "x.y.ab" with index
        // 3 gives "AB3", and "x.y.abc" gives "XX3".
        String[] packcodeparts =_packCode.split("\\.");
        // An empty array only results when the code is made of dots alone, such as "..", because
        // split drops trailing empty strings; an empty code yields [""], so the result is just the
        // index.
        if (packcodeparts.length==0) {
            packnumber="XX" + _index;
        }
        else {
            String packpart = packcodeparts[packcodeparts.length - 1];
            if (packpart.length() > 2) {
                packnumber = "XX" + _index;
            } else {
                packnumber = packpart.toUpperCase() + _index;
            }
        }
        return packnumber;
    }


    public int getLevel() {
        int level=0;

        // The second character is the level letter, so _number must have at least two characters
        // or substring throws; matching is case-sensitive.
        String levelChar = _number.substring(1,2);

        if (levelChar.compareTo("E")==0) {
            level = Pack.kDifficultyLevelEasy;
        }
        else if (levelChar.compareTo("M")==0) {
            level = Pack.kDifficultyLevelMedium;
        }
        else if (levelChar.compareTo("H")==0) {
            level = Pack.kDifficultyLevelHard;
        }
        else if (levelChar.compareTo("F")==0) {
            level = Pack.kDifficultyLevelFiendish;}

        // Stays 0 when the letter is not E, M, H or F.
        return level;
    }

    public String getLevelDescription() {
        String desc="";

        switch (getLevel()) {
            case Pack.kDifficultyLevelEasy:
                desc="Easy";
                break;
            case Pack.kDifficultyLevelMedium:
                desc="Medium";
                break;
            case Pack.kDifficultyLevelHard:
                desc="Hard";
                break;
            case Pack.kDifficultyLevelFiendish:
                desc="Fiendish";
                break;
        }
        // Empty for any level outside the four known ones.
        return desc;
    }

    public String getGameModeIndicator() {
        String indicator = "";

        switch (_gameMode) {
            case Puzzle.kGameModeNormal:
                indicator = "N";
                break;
            case Puzzle.kGameModeExpert:
                indicator = "E";
                break;
        }
        // Empty for kGameModeNone or any unknown value.
        return indicator;
    }



    public String getPlayStateDescription(){
        String description = "";

        switch (_playState) {
            case Puzzle.kPlayStateNone:
                description = "Not played";
                break;
            case Puzzle.kPlayStatePlaying:
                description = "In Play";
                break;
            case Puzzle.kPlayStateCompleted:
                description = "Completed";
                break;
            case Puzzle.kPlayStateRePlaying:
                description = "In Play (Replay)";
                break;

        }

        // Empty for values outside the four defined states.
        return description;
    }
}
