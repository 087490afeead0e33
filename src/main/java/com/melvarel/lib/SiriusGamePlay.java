/*
 * Holds one play record (a game number, play date, duration, score and a free-form JSON object)
 * and converts it to and from JSON for server requests. ToJSON and the single-object FromJSON use
 * the same five keys, PuzzleNumber, PlayDate, Duration, Score and Other, so a record survives a
 * round trip. The list versions apply these conversions element by element. JSON errors are logged
 * rather than thrown, and the result keeps whatever was built before the failure.
 */
package com.melvarel.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiriusGamePlay {
    private String _gameNumber;
    private String _playDate;
    /**
     * Duration and score start at zero and Other starts as an empty object, so a record parsed
     * without these keys still writes them.
     */
    private int _duration=0;
    private int _score=0;
    private JSONObject _otherData=new JSONObject();


    public SiriusGamePlay() {
        //Base constructor
    }

    public SiriusGamePlay(String number) {
        _gameNumber=number;
    }

    public  String getNumber() {
        return _gameNumber;
    }

    public String getPlayDate () {
        return _playDate;
    }

    public int getDuration() {
        return _duration;
    }

    public JSONObject getOtherData() {
        return _otherData;
    }

    public int getScore() {
        return _score;
    }

    public void setNumber(String number) {
        _gameNumber = number;
    }

    public void setPlayDate(String playDate) {
        _playDate = playDate;
    }

    public void setDuration(int duration) {
        _duration = duration;
    }

    public void setOtherData(JSONObject otherData) {
        _otherData = otherData;
    }

    public void setScore(int score) {
        _score = score;
    }

    /**
     * Puts each element at its list index; an exception stops the loop and returns the entries
     * added so far.
     */
    public static JSONArray GamePlaysToJSON(List<SiriusGamePlay> gamePlays) {
        JSONArray js = new JSONArray();

        try {
            for (int j = 0; j < gamePlays.size(); j++) {
                SiriusGamePlay gamePlay = gamePlays.get(j);
                js.put(j,gamePlay.ToJSON());
            }
        }catch (Exception e) {
            Log.e("ZYGOLEX", "EXCEPTION GAMEPLAYS ToJSONString" + e.getMessage());
        }
        return js;
    }

    /**
     * A null number or play date is left out, because putting a null value removes the key.
     */
    public JSONObject ToJSON() {
        JSONObject js = new JSONObject();
        try {
                    js.put("PuzzleNumber", getNumber());
                    js.put("PlayDate", getPlayDate());
                    js.put("Duration", getDuration());
                    js.put("Score", getScore());
                    js.put("Other", getOtherData());
        } catch (JSONException e) {
            Log.e("ZYGOLEX", "EXCEPTION GAMEPLAY ToJSONString" + e.getMessage());
        }
        return js;
    }

    /* FromJSON (complete array) */
    public static List<SiriusGamePlay> FromJSON(String JSONData) {

        // Expects a JSON array of objects. A non-object element stops parsing and returns the
        // records read so far, and a string that isn't a JSON array gives an empty list.
        List<SiriusGamePlay> gamePlays = new ArrayList<>();

        try {
            JSONArray JSON = new JSONArray(JSONData);

            for (int i = 0; i < JSON.length(); i++) {
                JSONObject JSONobj = JSON.getJSONObject(i);
                gamePlays.add(SiriusGamePlay.FromJSON(JSONobj));
            }

        }catch (JSONException e) {
            Log.e("ZYGOLEX", "EXCEPTION SiriusGamePlay FromJSON"+e.getMessage());
        }

        return gamePlays;
    }

    /* FromJSON (single object) */
    public static SiriusGamePlay FromJSON(JSONObject JSON) {

        // Each key is optional, and absent fields keep their defaults. Fields are read in order
        // (number, date, other, duration, score), and a wrong-typed value stops the reading, so a
        // Duration of "abc" leaves Score at zero.
        SiriusGamePlay instance=new SiriusGamePlay();

        try {
            if (JSON.has("PuzzleNumber")) {
                instance.setNumber(JSON.getString("PuzzleNumber"));
            }
            if (JSON.has("PlayDate")) {
                instance.setPlayDate(JSON.getString("PlayDate"));
            }
            if (JSON.has("Other")) {
                instance.setOtherData(JSON.getJSONObject("Other"));
            }
            if (JSON.has("Duration")) {
                instance.setDuration(JSON.getInt("Duration"));
            }
            if (JSON.has("Score")) {
                instance.setScore(JSON.getInt("Score"));
            }
        }catch ( JSONException e) {
            Log.e("ZYGOLEX","EXCEPTION SiriusGamePlay FromJSON"+e.getMessage());
        }

        return instance;
    }

}
