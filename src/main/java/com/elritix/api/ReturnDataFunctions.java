/*
 * Turns a JSON array of objects into a ReturnData array of the same length, keeping code and
 * dataRes as text.
 */
package com.elritix.api;

import com.elritix.adapter.domain.ReturnData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"code","dataRes"} rows into ReturnData objects.
 */
public class ReturnDataFunctions {

	public static ReturnData[] getReturnData(JSONArray jArray) throws JSONException {
		ReturnData[] items = new ReturnData[jArray.length()];
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject o = jArray.getJSONObject(i);
			ReturnData data = new ReturnData();
			// Missing or null keys become empty strings; optString turns numbers into text.
			data.setCode(o.isNull("code") ? "" : o.optString("code"));
			data.setDataRes(o.isNull("dataRes") ? "" : o.optString("dataRes"));
			items[i] = data;
		}
		return items;
	}
}
