/*
 * Turns a JSON array of project objects into a PlantInfo array of the same length, copying
 * thirteen keys into string fields.
 */
package com.elritix.api;

import com.elritix.adapter.domain.PlantInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the project rows of search.do into PlantInfo objects.
 */
public class InsurancePlantFunctions {

	public static PlantInfo[] getInsurancePlant(JSONArray jArray) throws JSONException {
		PlantInfo[] items = new PlantInfo[jArray.length()];
		for (int i = 0; i < jArray.length(); i++) {
			// An element that is not a JSON object throws JSONException, and no array is returned.
			JSONObject o = jArray.getJSONObject(i);
			PlantInfo info = new PlantInfo();
			info.setId(get(o, "id"));
			info.setName(get(o, "name"));
			info.setAddr(get(o, "addr"));
			info.setBrife(get(o, "brife"));
			info.setplant_name(get(o, "plant_name"));
			info.setUrl(get(o, "url"));
			info.setFlag(get(o, "flag"));
			info.setMark(get(o, "mark"));
			info.setHumidity(get(o, "humidity"));
			info.setCondition_A(get(o, "condition_A"));
			info.setCondition_B(get(o, "condition_B"));
			info.setCondition_C(get(o, "condition_C"));
			info.setCondition_D(get(o, "condition_D"));
			items[i] = info;
		}
		return items;
	}

	/** The key's value as text; "" when it is missing or null. */
	private static String get(JSONObject o, String key) {
		// isNull is true both for a missing key and for JSON null; optString turns any other value
		// into text, so a number 12 becomes "12" and the setters never receive null.
		return o.isNull(key) ? "" : o.optString(key);
	}
}
