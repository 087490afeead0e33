/*
 * Holds one store product's listing and purchase data (title, code, price, receipt, signature,
 * status, type) as plain fields, and converts lists of them to and from org.json arrays. ToJSON
 * writes every field of one item, and the static list methods call it or FromJSON(JSONObject) per
 * element. On JSON failures they log instead of throwing and return what they built so far.
 * FromJSON(JSONObject) reads back only the keys that are present and leaves the rest at their
 * field defaults. Locale, Available and Restore are written but never read back, so a round trip
 * resets them to "", false and false.
 */
package com.melvarel.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiriusIAP 
{
	private String _title = null;
	private String _code = null;
	private String _price = null;
	
	private String _receipt = null;
	private String _signature = null;
	private String _payload = null;
	private String _locale = "";
	private String _statusDate = null;
	
	/**
	 * Starts as unavailable until a caller sets one of the kStatus values below.
	 */
	private int _status = kStatusUnavailable;
	private int _version = 1;
	
	private boolean _isAvailable = false;
	private boolean _isOwned = false;
	private boolean _shouldRestore = false;
	
	/**
	 * 0 matches neither type constant, so a new item, or one parsed without an IAPType key, has no
	 * type.
	 */
	private int _IAPType = 0;

	public final static int kIAPTypeInApp = 2;
	public final static int kIAPTypeSubscription = 3;

	
	public final static int kStatusUnavailable = 0;
	public final static int kStatusTesting = 1;
	public final static int kStatusAvailable = 2;
	public String getTitle() { return _title; }
	public String getCode()  { return _code; }
	public String getPrice() { return _price; }
	public String getReceipt()  { return _receipt; }
	public boolean isOwned()  { return _isOwned; }
	public int getIAPType() { return _IAPType; }
	public int getStatus()  { return _status; }
	public String getStatusDate()  { return _statusDate; }

	public int getVersion()  { return _version; }
	public String getPayload()  { return _payload; }
	public String getLocale()  { return _locale; }
	public String getSignature() { return _signature; }
	public boolean isAvailable()  { return _isAvailable; }
	public boolean shouldRestore()  { return _shouldRestore; }
	
    public SiriusIAP()
    {
    	
    }
    
	public SiriusIAP(String title, String code, String price)
	{
		this._title = title;
		this._code = code;
		this._price = price;
	}
	public void setTitle(String Title) { this._title = Title; }
	public void setCode(String Code)  { this._code = Code; }
	public void setPrice(String Price) { this._price = Price; }
	public void setStatus(int Status)  { this._status = Status; }
	public void setIAPType(int IAPType) { this._IAPType = IAPType; }

	public void setStatusDate(String StatusDate)  { this._statusDate = StatusDate; }
	public void setVersion(int Version)  { this._version = Version; }
	public void setPayload(String Payload)  { this._payload = Payload; }
	public void setReceipt(String Receipt)  { this._receipt = Receipt; }
	public void setSignature(String _Signature)  { this._signature = _Signature; }
	public void setLocale(String _Locale)  { this._locale = _Locale; }
	public void setAvailable(boolean Available)  { this._isAvailable = Available; }
	public void setOwned(boolean Owned)  { this._isOwned = Owned; }
	public void setShouldRestore(boolean ShouldRestore)  { this._shouldRestore = ShouldRestore; }
	
	
	/**
	 * Puts each item at its own index, so the output order matches the list. If any item fails, or
	 * IAPs is null, the exception is logged and the entries added so far are returned.
	 */
	public static JSONArray IAPsToJSON(List<SiriusIAP> IAPs)
	{
		JSONArray js = new JSONArray();
		
		try
		{
			for(int i=0;i<IAPs.size();i++)
			{
				SiriusIAP iap = IAPs.get(i);
				js.put(i, iap.ToJSON());
			}
		
		}catch (Exception e)
		{
			Log.e("ZYGOLEX","EXCEPTION IAPS ToJSONString" + e.getMessage());
		}
		return js;
	}
	
	/**
	 * Collects only the codes. The HashSet drops duplicates and loses list order, so two items
	 * with code "a" give one entry.
	 */
	public static Set<String> IAPsToStrings(List<SiriusIAP> IAPs)
	{
		Set<String> strings = new HashSet<String>();
		
		try
		{
			for(int i=0;i<IAPs.size();i++)
			{
				SiriusIAP iap = IAPs.get(i);
				strings.add(iap.getCode());
			}
		
		}catch (Exception e)
		{
			Log.e("ZYGOLEX","EXCEPTION IAPS ToJSONString" + e.getMessage());
		}
		return strings;
	}
	
	/**
	 * Fields that are still null are left out of the object, such as _receipt on an item built
	 * with the three-argument constructor, because org.json's put drops a key whose value is null.
	 * FromJSON's has() checks then leave those fields null again.
	 */
	public JSONObject ToJSON()
	{
	        JSONObject json = new JSONObject();
	        try 
	        {
	            json.put("Title", getTitle());
	            json.put("Code", getCode());
	            json.put("Receipt", getReceipt());
	            json.put("Signature", getSignature());
	            json.put("Locale", this.getLocale());
	            json.put("Price", getPrice());
	            json.put("Status", getStatus());
	            json.put("StatusDate", getStatusDate());
	            json.put("Version", getVersion());
	            json.put("Payload", getPayload());
	            json.put("Available", isAvailable());
	            json.put("Restore", shouldRestore());
	            json.put("IAPType", getIAPType());
	            
	        } 
	        catch (JSONException e) 
	        {
	        	Log.e("ZYGOLEX", "EXCEPTION IAP ToJSONString" + e.getMessage());
	        }
	        return json;
    }

	/**
	 * Expects a JSON array whose elements are objects. A malformed text or a non-object element
	 * stops the loop, is logged, and the items parsed before it are returned, so [{...},5,{...}]
	 * yields one item.
	 */
	public static List<SiriusIAP> FromJSON(String JSONData)
	{
		List<SiriusIAP> IAPs = new ArrayList<SiriusIAP>();
		try 
		{
			JSONArray JSON = new JSONArray(JSONData);
			for(int i=0;i<JSON.length();i++)
			{
				JSONObject JSONobj = JSON.getJSONObject(i);
				IAPs.add(FromJSON(JSONobj));
			}
		} catch (JSONException e) 
		{
			Log.e("ZYGOLEX", "EXCEPTION IAP FromJSON" + e.getMessage());
		}	
		return IAPs;
	}
	/**
	 * Performs the same parse as FromJSON(String); only the log message differs.
	 */
	public static List<SiriusIAP> IAPsFromJSON(String JSON)
	{
		List<SiriusIAP> IAPs = new ArrayList<SiriusIAP>();
			JSONArray js = null;
			try
			{
				js = new JSONArray(JSON);
				for(int i=0;i<js.length();i++)
				{
					JSONObject jso = js.getJSONObject(i);
					IAPs.add(FromJSON(jso));
				}
			} catch (JSONException e)
			{
				Log.e("ZYGOLEX", "EXCEPTION IAPsFromJSON" + e.getMessage());
			}
		return IAPs;
	}
	/**
	 * Sets only keys that are present, and getString/getInt may coerce, so a Status of "2" becomes
	 * 2. A non-numeric Status throws and is logged, and the instance is returned with the fields
	 * read before Status already set.
	 */
	public static SiriusIAP FromJSON(JSONObject JSON)
	{
		
		SiriusIAP instance = new SiriusIAP();
		
		try 
		{
			if (JSON.has("Title"))
				instance.setTitle(JSON.getString("Title"));
			if (JSON.has("Code"))
				instance.setCode(JSON.getString("Code"));
			if (JSON.has("Receipt"))
				instance.setReceipt(JSON.getString("Receipt"));
			if (JSON.has("Signature"))
				instance.setSignature(JSON.getString("Signature"));
			if (JSON.has("Price"))
				instance.setPrice(JSON.getString("Price"));
			if (JSON.has("Status"))
				instance.setStatus(JSON.getInt("Status"));
			if (JSON.has("Version"))
				instance.setVersion(JSON.getInt("Version"));
			if (JSON.has("Payload"))
				instance.setPayload(JSON.getString("Payload"));

			if (JSON.has("StatusDate"))
				instance.setStatusDate(JSON.getString("StatusDate"));
			
			if (JSON.has("IAPType"))
				instance.setIAPType(JSON.getInt("IAPType"));

			
		} catch (JSONException e) 
		{
			
			Log.e("ZYGOLEX", "EXCEPTION FromJSON" + e.getMessage());
		}
		return instance;
	}
	
}
