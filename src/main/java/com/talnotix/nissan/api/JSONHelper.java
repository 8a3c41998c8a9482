/*
 * Wraps a JSONObject, JSONArray or plain value and reads from it without throwing: keyed and
 * indexed lookups return null, or 0 for getInt, when the key, index or type doesn't match.
 */
package com.talnotix.nissan.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
	private JSONObject object;
	private JSONArray array;
	private Object value;

	public JSONHelper(JSONObject obj){
		object = obj;
	}
	public JSONHelper(JSONArray arr){
		array = arr;
	}
	/**
	 * Used for values of unknown type such as array.get(i); anything that is neither an array nor
	 * an object, null included, is kept as a scalar.
	 */
	public JSONHelper(Object obj){
		if(obj instanceof JSONArray){
			array = (JSONArray)obj;
		}
		else if(obj instanceof JSONObject){
			object = (JSONObject)obj;
		}
		else{
			value = obj;
		}
	}

	public JSONHelper get(String key){
		JSONHelper helper = null;
		try{
			JSONObject child = object.getJSONObject(key);
			helper = new JSONHelper(child);
		}
		catch(Exception e){

		}
		return helper;
	}


	public int length(){
		return (array == null)? 0: array.length();
	}
	public JSONHelper get(int i){
		JSONHelper helper = null;
		if(array != null){
			try{
				helper = new JSONHelper(array.get(i));
			}
			catch(Exception e){

			}
		}

		return helper;
	}
	/**
	 * Works only on a wrapped scalar string; any other non-null value fails the cast.
	 */
	public String getString(){
		return (String)value;
	}
	public JSONArray getJSONArray(){
		return array;
	}
	public JSONObject getJSONObject(){
		return object;
	}



	public String getString(String key){
		String result = null;
		try{
			result = object.getString(key);
		}
		catch(Exception e){

		}
		return result;
	}

	public JSONHelper getArray(String key){
		JSONHelper helper = null;
		try{
			JSONArray arr = object.getJSONArray(key);
			helper = new JSONHelper(arr);
		}
		catch(Exception e){

		}
		return helper;
	}

	/**
	 * A missing or non-numeric key gives 0, the same as a stored 0.
	 */
	public int getInt(String key){
		int result = 0;
		try{
			result = object.getInt(key);
		}
		catch(Exception e){

		}
		return result;
	}

	/**
	 * A scalar-wrapped helper gives an empty string.
	 */
	public String toJSONString() {
		return object != null? object.toString(): array != null? array.toString(): "";
	}
}
